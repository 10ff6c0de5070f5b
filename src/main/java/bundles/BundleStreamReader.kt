/*
 * Reads a bundle as a stream of length-prefixed JSON elements and stages its contents for the
 * local store. BundleStreamReader parses the metadata element once, then returns each later
 * element while counting bytes. BundleApplier takes those elements along with the byte deltas,
 * collects documents and named queries, and reports progress. applyChanges then writes the queries
 * and documents into the store and returns the refreshed local views.
 */
package bundles

import app.firebase.adapters.BundleLoadProgress
import localstore.LocalStore
import model.*
import org.json.JSONObject
import sync.TargetSpec
import java.io.*

/*
 * Bundle: elements, each its JSON's byte length in ASCII digits, then the JSON, keyed by kind (times in micros):
 * {"metadata":{id, createTime, totalDocuments, totalBytes}} first, then {"namedQuery":{name, bundledQuery:{path,
 * collectionGroup, filters, orderBys, limit, limitType, startAt, endAt}, readTime}}, {"documentMetadata":{name,
 * readTime, exists}}, {"document":{name, fields, updateTime}}.
 */
class BundleMetadata(j: JSONObject) {
  // Each getter throws JSONException when its key is missing, so incomplete metadata fails at
  // construction.
  val id = j.getString("id")
  val createTime = j.getLong("createTime")
  val totalDocuments = j.getInt("totalDocuments")
  val totalBytes = j.getLong("totalBytes")
}

class BundleStreamReader(@JvmField val stream: InputStream) {
  var bytesRead = 0L
  private var metadata: BundleMetadata? = null

  /**
   * Caches the first result, so later calls do not touch the stream. Call it before nextElement:
   * it reads whichever element comes next and throws JSONException if that element has no metadata
   * key.
   */
  fun readMetadata() = metadata ?: BundleMetadata(nextElement()!!.getJSONObject("metadata")).also { metadata = it }

  /**
   * Collects ASCII digits up to the first '{', keeps that brace as the buffer's first byte, then
   * reads the rest of the declared length. Example: the bytes 12{"a":"bcde"} give n = "12", fill a
   * 12-byte buffer starting with '{', and add 2 + 12 = 14 to bytesRead.
   */
  fun nextElement(): JSONObject? {
    var n = ""
    while (true) {
      val c = stream.read()
      if (c == '{'.code) break
      // End of stream before any digit means there are no more elements; after some digits it
      // means the element is truncated.
      if (c < 0) return if (n.isEmpty()) null else throw EOFException()
      n += c.toChar()
    }
    // Any non-digit byte before the brace makes toInt throw NumberFormatException.
    val b = ByteArray(n.toInt())
    b[0] = '{'.code.toByte()
    // readFully throws EOFException if the stream ends before the declared length is filled.
    DataInputStream(stream).readFully(b, 1, b.size - 1)
    // Counts the prefix digits plus the JSON bytes, so bytesRead tracks the bundle's total size.
    bytesRead += n.length + b.size
    // Decodes the bytes with the platform's default charset.
    return JSONObject(String(b))
  }
}

class BundleApplier(val store: LocalStore, val metadata: BundleMetadata) {
  /**
   * Keyed by document key, so repeated elements for one document keep only the last.
   */
  private val docs = HashMap<DocKey, DocumentRecord>()
  private val queries = ArrayList<StoredNamedQuery>()
  private var bytes = 0L

  /**
   * bytesSinceLast is the growth in the reader's bytesRead. A single element may hold several
   * kinds, and each kind present is handled.
   */
  fun addElement(e: JSONObject, bytesSinceLast: Long): BundleLoadProgress {
    bytes += bytesSinceLast
    e.optJSONObject("namedQuery")?.let { queries += StoredNamedQuery(it) }
    e.optJSONObject("documentMetadata")?.let {
      val k = DocKey(it.getString("name"))
      // Only a missing document gets a record here, with a NONE version and null data; an existing
      // document is recorded when its document element is read.
      if (!it.getBoolean("exists")) docs[k] = DocumentRecord(k, RecordVersion.NONE, null)
    }
    e.optJSONObject("document")?.let { val d = decodeDocument(it); docs[d.key] = d }
    // Progress counts distinct document keys, so a key seen twice counts once; state 2 marks the
    // load as still running.
    return BundleLoadProgress(docs.size, metadata.totalDocuments, bytes, metadata.totalBytes, null, 2)
  }

  fun applyChanges(): Map<DocKey, DocumentRecord> {
    // A query replaces any stored query with the same name.
    for (q in queries) store.namedQueries[q.name] = q
    // Writes the staged records into the remote cache; refresh then reapplies queued mutations to
    // just those keys.
    store.localDocuments.documentCache.docs += docs
    return store.localDocuments.refresh(docs.keys)
  }
}

class StoredNamedQuery(j: JSONObject) {
  val name = j.getString("name")
  val bundledQuery = BundledQuery(j.getJSONObject("bundledQuery"))
}

class BundledQuery(j: JSONObject) {
  /**
   * A missing limit becomes -1, and missing filters and orderBys become empty lists.
   */
  val target = TargetSpec(j.getString("path"), plain(j.opt("collectionGroup")) as String?, list(j, "filters"),
    list(j, "orderBys"), j.optLong("limit", -1), plain(j.opt("startAt")), plain(j.opt("endAt")))
  val limitType = j.optInt("limitType")
}

/**
 * Falls back to an empty list when the converted value is null.
 */
private fun list(j: JSONObject, k: String) = plain(j.opt(k)) as List<Any?>? ?: listOf()
