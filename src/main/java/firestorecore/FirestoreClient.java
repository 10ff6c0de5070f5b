/*
 * Owns a local store, a sync engine over that store with a remote store for the backend, and a
 * single-threaded queue. Writes and index changes are queued and return Tasks, so they run in
 * order after earlier work. execute submits any callable to the same thread. terminate only sets a
 * flag, which checkRunning reports as an IllegalStateException.
 */
package firestorecore;

import backend.FirestoreBackend;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import kotlin.Unit;
import localstore.LocalStore;
import mutations.DocumentMutation;
import plugin.firebase.tasks.DispatchTask;
import sync.RemoteStore;
import sync.SyncEngine;

/** The Firestore client: its stores, query listeners and the queue that runs its work. */
public final class FirestoreClient {
    public final AsyncQueue asyncQueue = new AsyncQueue();
    public final LocalStore localStore = new LocalStore();
    public final SyncEngine syncEngine;
    public final Set<QueryListener> queryListeners = new HashSet<>();
    /**
     * Volatile, so a terminate on one thread is seen by checkRunning on another.
     */
    private volatile boolean terminated;

    public FirestoreClient(FirestoreBackend backend) {
        syncEngine = new SyncEngine(localStore, new RemoteStore(backend));
        // The callback ignores the changes and returns Unit.
        syncEngine.setCallback(changes -> Unit.INSTANCE);
    }

    public void checkRunning() {
        if (terminated) throw new IllegalStateException("The client has already been terminated");
    }

    public void terminate() {
        terminated = true;
    }

    public Task<Void> write(List<DocumentMutation> mutations) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // The queue's own Task is dropped; callers get the source's task, which settles only when
        // the source is completed.
        asyncQueue.enqueue(new DispatchTask(this, mutations, source, 11));
        return source.getTask();
    }

    public Task<?> setIndexAutoCreation(boolean enabled) {
        // The assignment runs on the queue thread, so queries queued after it see the new setting.
        return asyncQueue.enqueue(() -> localStore.indexAutoCreation = enabled);
    }

    public Task<?> deleteAllIndexes() {
        // Clears the store's field indexes on the queue thread, in order with other queued work.
        return asyncQueue.enqueue(localStore::deleteAllIndexes);
    }

    public Task<?> execute(Callable<?> payload) {
        // Uses the same single thread as enqueue, so payloads run in order with queued writes.
        return asyncQueue.executor.submit(payload);
    }
}
