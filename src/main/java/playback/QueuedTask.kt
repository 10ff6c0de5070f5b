/*
 * Bridges the store client to Play Services tasks: from a backend aggregate query, and from a
 * finished cache read.
 */
package playback

import clientcore.StoreClient
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.a_2
import model.DocumentRecord
import sync.QuerySpec

/** Kind 2: runs the aggregate query on the backend and completes the source with its answer. */
class QueuedTask(val client: StoreClient, val query: QuerySpec, val fields: List<a_2>, val source: TaskCompletionSource<Any?>, kind: Int) : Runnable {
    override fun run() {
        try {
            source.setResult(client.syncEngine.remoteStore.backend.runAggregate(query, fields))
        } catch (e: Exception) {
            // Any Exception from the backend fails the source rather than escaping run, so waiters
            // still see an outcome.
            source.setException(e)
        }
    }
}

/** Kind 18: a document read from the cache gives itself when found, null when missing. */
class TaskMapper(kind: Int) : Continuation<Any?, Any?> {
    /**
     * task.result throws when the read failed, so that failure becomes this continuation's
     * failure.
     */
    override fun then(task: Task<Any?>) = (task.result as DocumentRecord).takeIf { it.isFound() }
}
