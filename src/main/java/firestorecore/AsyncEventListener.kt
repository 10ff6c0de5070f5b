/*
 * Moves event delivery onto an executor; each event is wrapped in a DispatchTask, which passes it
 * on to the delegate.
 */
package firestorecore

import com.google.firebase.firestore.FirebaseFirestoreException
import plugin.firebase.tasks.DispatchTask
import java.util.concurrent.Executor

/** Hands each event to the delegate on the executor (DispatchTask kind 8), which drops it once muted. */
class AsyncEventListener(private val executor: Executor, @JvmField val delegate: Delegate) {
    /**
     * Volatile, so a mute set on one thread is seen by the executor thread.
     */
    @JvmField @Volatile var muted = false

    fun onEvent(value: Any?, error: FirebaseFirestoreException?) = executor.execute(DispatchTask(this, value, error, 8))

    fun interface Delegate {
        fun onEvent(value: Any?, error: FirebaseFirestoreException?)
    }
}
