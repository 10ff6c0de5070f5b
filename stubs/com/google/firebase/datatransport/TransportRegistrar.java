// Stand-in for Firebase's data-transport registrar: builds the transport factory from the container.
package com.google.firebase.datatransport;

import android.content.Context;

import components.ComponentContainer;

public final class TransportRegistrar {
    /**
     * Only wraps the context; the real registrar also initializes the transport runtime.
     */
    public static Object c(ComponentContainer container) {
        return new TransportFactory(container.get(Context.class));
    }

    /** The transport factory, bound to the application context that the container gives. */
    public static final class TransportFactory {
        public final Context context;

        TransportFactory(Context context) {
            this.context = context.getApplicationContext();
        }
    }
}
