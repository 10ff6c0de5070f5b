// Stand-in for the Firestore server: holds documents in memory, commits batches, answers lookups and aggregates.
package backend

import com.google.firebase.firestore.*
import model.*
import mutations.*
import sync.QuerySpec

class FirestoreBackend {
  @JvmField val documents = HashMap<DocKey, DocumentRecord>()
  private var time = 0L

  fun commit(mutations: List<DocumentMutation>): RecordVersion {
    val docs = documents.mapValuesTo(HashMap<DocKey, Data?>()) { it.value.data }
    for (m in mutations) {
      if (!m.precondition.holds(docs[m.key])) throw FirebaseFirestoreException(
        "Precondition failed", FirebaseFirestoreException.Code.FAILED_PRECONDITION)
      docs[m.key] = m.applyTo(docs[m.key])
    }
    val v = RecordVersion(++time)
    for (m in mutations) docs[m.key].let { if (it == null) documents -= m.key else documents[m.key] = DocumentRecord(m.key, v, it) }
    return v
  }

  fun lookup(keys: List<DocKey>) = keys.map { documents[it] ?: DocumentRecord(it, RecordVersion.NONE, null) }

  fun runAggregate(query: QuerySpec, fields: List<a_2>): Map<String, Any?> {
    val docs = query.select(documents.values)
    return fields.associate { f ->
      val xs = docs.mapNotNull { d -> f.fieldPath?.let { d.data!![it] as? Number }?.toDouble() }
      // Sum always gives a Double here, whereas Firestore returns an integer when every summed
      // value is an integer.
      f.alias to when (f.operator) {
        "count" -> docs.size.toLong()
        "sum" -> xs.sum()
        else -> if (xs.isEmpty()) null else xs.average()
      }
    }
  }
}
