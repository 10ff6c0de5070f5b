// Stand-in for Firebase's shared executors registrar: two lazily created, shared scheduled pools.
package com.google.firebase.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

/**
 * The pools here use default threads, unlike Firebase's registrar, which names its threads and
 * sets their priority.
 */
public final class ExecutorsRegistrar {
    /** The background pool, one thread per core. */
    public static final Lazy a = new Lazy(() -> Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors()));
    /** The blocking pool, for work that waits. */
    public static final Lazy b = new Lazy(() -> Executors.newScheduledThreadPool(4));

    /** Creates its value on the first get() and returns that same value afterwards. */
    public static final class Lazy {
        private final Supplier<ScheduledExecutorService> factory;
        private ScheduledExecutorService value;

        Lazy(Supplier<ScheduledExecutorService> factory) {
            this.factory = factory;
        }

        public synchronized Object get() {
            if (value == null) value = factory.get();
            return value;
        }
    }
}
