/*
 * Runs one of two client operations, chosen by kind, with arg cast to match the chosen operation.
 */
package runnables;

import com.google.android.gms.tasks.TaskCompletionSource;
import firestorecore.FirestoreClient;

/** On the client's queue, kind 23 completes the source once no write is pending; 24 stops a query listener. */
public final class IndexedRunnable implements Runnable {
    final int kind;
    final FirestoreClient client;
    final Object arg;

    public IndexedRunnable(int kind, FirestoreClient client, Object arg) {
        this.kind = kind;
        this.client = client;
        this.arg = arg;
    }

    @Override
    public void run() {
        // Every kind other than 23 takes the remove branch; for kind 23, an arg that is not a task
        // source fails the cast.
        if (kind == 23) client.syncEngine.registerPendingWritesTask((TaskCompletionSource<?>) arg);
        else client.queryListeners.remove(arg);
    }
}
