/*
 * Completes snapshotTask from the first result handed to complete(). On success it blocks until
 * awaitTask provides the listener registration and removes it. It then either sets the snapshot as
 * the result or, when the checked flag is set and sourceOrdinal is 2, fails with UNAVAILABLE. An
 * error is passed straight to snapshotTask.
 */
package app.firebase.adapters;

import checks.Assert;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.concurrent.ExecutionException;

public final class QuerySnapshotCompleter implements ResultCallback {
    public final TaskCompletionSource awaitTask;
    public final int sourceOrdinal;
    public final TaskCompletionSource snapshotTask;

    @Override
    public final void complete(Object value, FirebaseFirestoreException error) {
        TaskCompletionSource awaitTask = this.awaitTask;
        QuerySnapshot snapshot = (QuerySnapshot) value;
        TaskCompletionSource result = this.snapshotTask;
        if (error == null) {
            try {
                // the first snapshot is enough, so the listener is removed once it is registered
                ((Removable) Tasks.await(awaitTask.getTask())).remove();
                // With the flag set, only source ordinal 2 rejects the snapshot. Every other
                // ordinal falls through and returns it.
                if (snapshot.f.b) {
                    int source = this.sourceOrdinal;
                    if (source == 2) {
                        result.setException(new FirebaseFirestoreException("Failed to get documents from server. (However, these documents may exist in the local cache. Run again without setting source to SERVER to retrieve the cached documents.)", FirebaseFirestoreException.Code.UNAVAILABLE));
                        return;
                    }
                }

                result.setResult(snapshot);
            } catch (ExecutionException e) {
                // A registration that failed is a hard failure. The throw stops this branch if
                // Assert.fail returns.
                Assert.fail("Failed to register a listener for a query result", e);
                throw null;
            } catch (InterruptedException e) {
                // Restores the thread's interrupt status before failing, so callers further up can
                // still see the interruption.
                Thread.currentThread().interrupt();
                Assert.fail("Failed to register a listener for a query result", e);
                throw null;
            }

            return;
        }

        result.setException(error);
    }

    public QuerySnapshotCompleter(TaskCompletionSource snapshotTask, TaskCompletionSource awaitTask, int sourceOrdinal) {
        this.snapshotTask = snapshotTask;
        this.awaitTask = awaitTask;
        this.sourceOrdinal = sourceOrdinal;
    }
}
