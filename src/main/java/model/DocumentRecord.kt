/*
 * Models a document as its key, version, field map and pending-write flag. decodeDocument reads
 * name, updateTime and fields from JSON, and plain turns nested JSON objects and arrays into
 * Kotlin maps and lists.
 */
package model

import org.json.*

data class DocKey(@JvmField val path: String)

data class RecordVersion(@JvmField val micros: Long) {
  companion object { @JvmField val NONE = RecordVersion(0) }
}

/** A document; data null = missing (version NONE). */
data class DocumentRecord(
  @JvmField val key: DocKey, @JvmField var version: RecordVersion,
  @JvmField var data: Map<String, Any?>?, @JvmField var pendingWrites: Boolean = false,
) {
  val documentKey get() = key
  fun isFound() = data != null
  fun isMissing() = data == null
  fun hasPendingWrites() = pendingWrites
}

typealias DocumentData = DocumentRecord

fun plain(v: Any?): Any? = when (v) {
  is JSONObject -> v.keys().asSequence().associateWith { plain(v[it]) }
  is JSONArray -> List(v.length()) { plain(v[it]) }
  // JSON's null marker becomes Kotlin null, so decoded field maps hold plain nulls.
  JSONObject.NULL -> null
  else -> v
}

fun decodeDocument(j: JSONObject) = DocumentRecord(
  DocKey(j.getString("name")), RecordVersion(j.getLong("updateTime")), plain(j["fields"]) as Map<String, Any?>)
