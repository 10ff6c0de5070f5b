/*
 * An in-memory local store. It holds a mutation queue of pending batches, an overlay cache of
 * documents with those batches applied, and a remote document cache, plus targets, bundles, named
 * queries and field indexes. LocalDocuments reads the remote cache and uses an overlay instead
 * whenever one exists. recalculate rebuilds the overlays of given documents by folding in every
 * queued batch that touches them. SqlitePersistence only counts transactions in a shared sequence.
 */
package localstore

import bundles.*
import firebasecore.WriteTime
import local.TargetRecord
import model.*
import mutation.MutationBatch
import mutations.DocumentMutation
import org.json.JSONObject
import sync.QuerySpec
import util.Provider

class LocalStore {
  @JvmField val mutationQueue = MutationQueue()
  @JvmField val overlayCache = OverlayCache()
  @JvmField val localDocuments = LocalDocuments(this)
  val persistence = SqlitePersistence()
  val targetIdGenerator = TargetIdGenerator()
  val targetCache = TargetCache()
  @JvmField var indexAutoCreation = false
  @JvmField val fieldIndexes = HashSet<String>()
  val bundles = HashMap<String, BundleMetadata>()
  val namedQueries = HashMap<String?, StoredNamedQuery>()

  /**
   * True when the store holds a bundle with the same id and an equal or later create time; an
   * unseen id compares as -1. Example: stored 100 and incoming 100 gives true.
   */
  fun hasNewerBundle(md: BundleMetadata) = (bundles[md.id]?.createTime ?: -1) >= md.createTime
  fun deleteAllIndexes() = fieldIndexes.clear()

  class TargetAllocation {
    var targetId = 0
    var targetData: TargetRecord? = null
  }
}

class MutationQueue {
  @JvmField val batches = ArrayList<MutationBatch>()
  private var nextId = 1

  /**
   * Ids start at 1 and rise with each call; an id is not reused after its batch is removed.
   */
  fun add(t: WriteTime, ms: List<DocumentMutation>) = MutationBatch(nextId++, t, ms).also { batches += it }
  fun lookupBatch(id: Int) = batches.find { it.batchId == id }
  fun removeBatch(b: MutationBatch) = batches.remove(b)
  fun checkConsistency() {} // nothing to check in memory
}

/** Per document: (the last batch touching it, the local view). */
class OverlayCache {
  val overlays = HashMap<DocKey, Pair<Int, DocumentRecord>>()

  /**
   * Removes each overlay whose newest batch has this id; an overlay whose newest batch is another
   * stays.
   */
  fun removeForBatch(id: Int) = overlays.values.removeAll { it.first == id }
}

class DocumentCache {
  @JvmField val docs = HashMap<DocKey, DocumentRecord>()

  /**
   * A missing key gets a placeholder with a NONE version and null data.
   */
  fun getAll(keys: Set<DocKey>) = keys.associateWith { docs[it] ?: DocumentRecord(it, RecordVersion.NONE, null) }
}

/** Remote documents with the queued batches applied. */
class LocalDocuments(private val store: LocalStore) {
  @JvmField val documentCache = DocumentCache()

  fun recalculate(docs: Map<DocKey, DocumentRecord>) {
    for ((k, d) in docs) {
      // Batches stay in queue order, so the fold applies them oldest first and the last one is the
      // newest batch touching the key.
      val bs = store.mutationQueue.batches.filter { k in it.getKeys() }
      // With no pending batch the overlay is dropped, so reads fall back to the remote record.
      if (bs.isEmpty()) store.overlayCache.overlays -= k
      else store.overlayCache.overlays[k] = bs.last().batchId to
        DocumentRecord(k, d.version, bs.fold(d.data) { x, b -> b.applyTo(k, x) }, true)
    }
  }

  fun refresh(keys: Set<DocKey>): Map<DocKey, DocumentRecord> {
    // Recomputes overlays for just these keys before reading them.
    recalculate(documentCache.getAll(keys))
    return getDocuments(keys)
  }

  fun getDocuments(keys: Set<DocKey>) =
    documentCache.getAll(keys).mapValues { (k, d) -> store.overlayCache.overlays[k]?.second ?: d }

  fun getDocumentsMatchingQuery(query: QuerySpec): List<DocumentRecord> {
    // The path is recorded as an index only while auto creation is on.
    if (store.indexAutoCreation) store.fieldIndexes += query.path
    // An overlay takes the place of the cached record with the same key, because the right-hand
    // map wins in +.
    return query.select((documentCache.docs + store.overlayCache.overlays.mapValues { it.value.second }).values)
  }
}

class SqlitePersistence {
  fun runTransaction(name: String, r: Runnable) = runTransactionForResult(name) { r.run() }
  /**
   * Increments a companion counter shared by all instances, then returns the provider's result.
   */
  fun runTransactionForResult(name: String, p: Provider): Any? { sequence++; return p.get() }
  fun referenceDelegate() = this
  fun currentSequenceNumber() = sequence.toLong()

  companion object { @JvmField var sequence = 0 }
}

/**
 * Target ids start at 2.
 */
class TargetIdGenerator { var nextId = 2 }

class TargetCache {
  val targets = HashMap<Int, TargetRecord>()

  /**
   * A record with an existing target id replaces the stored one.
   */
  fun addTargetData(r: TargetRecord) { targets[r.targetId] = r }
}

typealias RowDecoder = SqliteStore

/** A row's blob: a document as JSON {name, fields, updateTime}, of the given size. */
class SqliteStore {
  /**
   * Decodes only the first size bytes, using the default charset.
   */
  fun decodeEntry(blob: ByteArray, size: Int) = decodeDocument(JSONObject(String(blob, 0, size)))
  fun decodeRow(blob: ByteArray, size: Int) = decodeEntry(blob, size)
}
