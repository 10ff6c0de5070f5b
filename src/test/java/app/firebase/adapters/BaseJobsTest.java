/*
 * Robolectric tests for component factories chosen by kind. Kinds 0 and 1 each yield one scheduled
 * executor that is reused across factory instances. Kind 2 builds a transport factory from the
 * container's context, and DispatchAdapter with kind 3 hands back the listener it captured.
 */
package app.firebase.adapters;

import static org.junit.Assert.assertSame;

import android.content.Context;

import com.google.firebase.datatransport.TransportRegistrar;

import components.ComponentContainer;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.EventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseJobsTest {
    @Test
    public void sharedExecutorsAreCreatedOnceAndRun() throws Exception {
        for (int kind = 0; kind < 2; kind++) {
            ScheduledExecutorService executor = (ScheduledExecutorService) new FeatureFunction(kind).createComponent(null);
            // A fresh factory of the same kind must return the identical executor rather than a
            // new one.
            assertSame(executor, new FeatureFunction(kind).createComponent(null));
            // A task scheduled on the shared executor must actually run and return within five
            // seconds.
            assertSame(executor, executor.schedule(() -> executor, 1, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void transportFactoryIsBuiltFromTheContainer() {
        Context context = RuntimeEnvironment.getApplication();
        // The stub container casts the application context to whatever type is asked for, so a
        // request for any type the context is not throws ClassCastException.
        Object factory = new FeatureFunction(2).createComponent(new ComponentContainer() {
            @Override
            public <T> T get(Class<T> type) {
                return type.cast(context);
            }
        });
        assertSame(context, ((TransportRegistrar.TransportFactory) factory).context);
    }

    @Test
    public void eventListenerFactoryReturnsTheCapturedListener() {
        EventListener listener = new EventListener() {};
        DispatchAdapter factory = new DispatchAdapter(listener, 3);
        // Two calls return the same object, so b hands back the captured listener rather than
        // building one per call.
        assertSame(listener, factory.b());
        assertSame(listener, factory.b());
    }
}
