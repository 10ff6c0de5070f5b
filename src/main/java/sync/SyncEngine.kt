/*
 * Runs the local write pipeline. LocalWriteFunction queues a batch, RemoteStore commits queued
 * batches oldest first, and SyncEngine applies each outcome. Acknowledgement caches the backend's
 * documents and drops the batch, while rejection runs a transaction that yields the changes. Both
 * then settle the writer's task, send the changes to the callback and release pending-writes
 * waiters once the queue is empty.
 */
package sync

import app.firebase.adapters.DispatchAdapter
import backend.FirestoreBackend
import checks.Assert
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestoreException
import firebasecore.WriteTime
import local.WriteResult
import localstore.LocalStore
import model.*
import mutation.MutationBatch
import mutations.DocumentMutation
import util.Provider

typealias Docs = Map<DocKey, DocumentRecord>

/**
 * Example for select: with path rooms, rooms/b matches but a/b and rooms/b/c/d do not, since only
 * the text before the last slash is compared; with limit 1 over rooms/c and rooms/b, the key sort
 * leaves only rooms/b.
 */
data class QuerySpec(
  val path: String, val collectionGroup: String?, val filters: List<Any?>, val orderBys: List<Any?>,
  val limit: Long, val limitType: Int, val startAt: Any?, val endAt: Any?,
) {
  /** Found documents directly in [path], by key, at most [limit] if > 0. */
  fun select(docs: Collection<DocumentRecord>) =
    docs.filter { it.isFound() && it.key.path.substringBeforeLast('/') == path }.sortedBy { it.key.path }
      .let { if (limit > 0) it.take(limit.toInt()) else it }
}

class TargetSpec(
  val path: String, val collectionGroup: String?, val filters: List<Any?>, val orderBys: List<Any?>,
  val limit: Long, val startAt: Any?, val endAt: Any?,
)

class LocalWriteFunction(val store: LocalStore, val keys: HashSet<DocKey>, val mutations: List<DocumentMutation>, val time: WriteTime) : Provider {
  /**
   * Arguments are evaluated left to right, so the batch is queued before the keys are refreshed.
   */
  override fun get() = WriteResult(store.mutationQueue.add(time, mutations).batchId, store.localDocuments.refresh(keys))
}

class SyncEngine(@JvmField val localStore: LocalStore, @JvmField val remoteStore: RemoteStore) {
  @JvmField val userCallbacks = HashMap<String, MutableMap<Int, TaskCompletionSource<Void>>>()
  @JvmField var currentUser = "anonymous"
  var callback: ((Docs) -> Unit)? = null
  private val pending = ArrayList<TaskCompletionSource<*>>()

  /**
   * Links the two stores; reading the lateinit syncEngine before this runs throws.
   */
  init { remoteStore.syncEngine = this }

  fun assertCallback(name: String) { if (callback == null) Assert.fail("Trying to call $name before setting callback") }

  fun emitChanges(changes: Docs?, remoteEvent: Any?) { changes?.let { callback?.invoke(it) } }

  /**
   * When the queue is already empty, the source completes before this call returns.
   */
  fun registerPendingWritesTask(source: TaskCompletionSource<*>) {
    pending += source
    settlePendingWrites()
  }

  private fun settlePendingWrites() {
    // Waiters wait for the whole queue to empty, not for any single batch to finish.
    if (localStore.mutationQueue.batches.isNotEmpty()) return
    pending.forEach { it.setResult(null) }
    pending.clear()
  }

  /** [docs]: as the backend now holds them */
  fun handleAck(batch: MutationBatch, docs: List<DocumentRecord>) {
    localStore.localDocuments.documentCache.docs += docs.associateBy { it.key }
    localStore.mutationQueue.removeBatch(batch)
    finish(batch.batchId, null, localStore.localDocuments.refresh(batch.getKeys()))
  }

  fun handleRejection(batchId: Int, e: FirebaseFirestoreException) = finish(batchId, e,
    localStore.persistence.runTransactionForResult("Reject batch", DispatchAdapter(localStore, batchId)) as Docs)

  private fun finish(batchId: Int, e: Exception?, changes: Docs) {
    // An unknown batch id or user skips completion; each source is removed as it is settled, so
    // finish completes it at most once.
    userCallbacks[currentUser]?.remove(batchId)?.let { if (e == null) it.setResult(null) else it.setException(e) }
    emitChanges(changes, null)
    settlePendingWrites()
  }
}

/** Sends the queued batches to the backend while the network is on. */
class RemoteStore(val backend: FirestoreBackend) {
  @JvmField var networkEnabled = true
  lateinit var syncEngine: SyncEngine

  fun enableNetwork() { networkEnabled = true; fillWritePipeline() }
  fun disableNetwork() { networkEnabled = false }

  fun fillWritePipeline() {
    while (networkEnabled) {
      // Each pass must take the head batch off the queue, through handleAck or the rejection
      // transaction, or the loop sends that same batch again.
      val b = syncEngine.localStore.mutationQueue.batches.firstOrNull() ?: return
      try {
        // Only a FirebaseFirestoreException from commit or lookup counts as a rejection; any other
        // exception leaves the loop and reaches the caller.
        backend.commit(b.mutations)
        syncEngine.handleAck(b, backend.lookup(b.getKeys().toList()))
      }
      catch (e: FirebaseFirestoreException) { syncEngine.handleRejection(b.batchId, e) }
    }
  }
}
