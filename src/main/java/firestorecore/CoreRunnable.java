/*
 * Completes the source with one map per registered app, holding that app's name and options.
 */
package firestorecore;

import com.google.android.gms.tasks.TaskCompletionSource;
import firebasecore.CorePlugin;
import java.util.Map;

/** Kind 10, the only one: each registered app's name and options. */
public final class CoreRunnable implements Runnable {
    private final TaskCompletionSource source;

    /**
     * The kind and plugin arguments are not kept.
     */
    public CoreRunnable(int kind, CorePlugin plugin, TaskCompletionSource source) {
        this.source = source;
    }

    @Override
    public void run() {
        // The list follows the HashMap's iteration order, not registration order, and toList
        // returns an unmodifiable list.
        source.setResult(CorePlugin.registry.values().stream().map(app -> Map.of("name", app.name, "options", app.options)).toList());
    }
}
