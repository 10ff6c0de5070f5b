/*
 * Reports bundle-load progress to registered consumers and settles a task with the final progress
 * or a Firestore error. A completed load is passed to the listeners first and then becomes the
 * task's result. StoreAction reads a saved named query from the local store by name.
 */
package app.firebase.adapters

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.function.Consumer

/** Load-bundle progress; state 2 = running, 3 = success. */
data class BundleLoadProgress(
  val documentsLoaded: Int, val totalDocuments: Int, val bytesLoaded: Long, val totalBytes: Long,
  val exception: Exception?, val state: Int,
)

class BundleLoadTask {
  val source = TaskCompletionSource<BundleLoadProgress>()
  val listeners = ArrayList<Consumer<BundleLoadProgress>>()

  fun updateProgress(p: BundleLoadProgress) = listeners.forEach { it.accept(p) }
  /**
   * Listeners get the final progress before the task resolves, so they hear it ahead of anyone
   * waiting on the task.
   */
  fun complete(p: BundleLoadProgress) { updateProgress(p); source.setResult(p) }
  /**
   * Failing does not notify the progress listeners; only the task's waiters see the error.
   */
  fun fail(e: FirebaseFirestoreException) = source.setException(e)
}

/** Kind 17: the named query saved under [name], or null. */
class StoreAction(val kind: Int, val store: localstore.LocalStore, val name: String?) : util.Provider {
  override fun get(): Any? = store.namedQueries[name]
}
