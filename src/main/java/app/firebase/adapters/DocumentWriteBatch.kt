/*
 * Collects set mutations for a write batch and turns the write mode into the list of field paths
 * to write. WriteMode chooses full merge, a given field mask, or overwrite. For full merge,
 * leafPaths expands the data into every leaf path.
 */
package app.firebase.adapters

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import mutations.DocumentMutation
import mutations.SetOperation

/** Set options: merge [all] paths of the data, or only [fieldMask], or (neither) overwrite. */
class WriteMode private constructor(val all: Boolean, val fieldMask: List<String>?) {
    companion object {
        val merge = WriteMode(true, null)
        val overwrite = WriteMode(false, null)
        fun mergeFields(paths: List<String>) = WriteMode(false, paths)
    }
}

/**
 * Non-empty nested maps recurse with the key and a dot as prefix; empty maps and other values end
 * a path. Example: {a:{b:1, c:{}}, d:2} gives a.b, a.c and d.
 */
private fun leafPaths(data: Map<*, *>, prefix: String = ""): List<String> = data.flatMap { (k, v) ->
    if (v is Map<*, *> && v.isNotEmpty()) leafPaths(v, "$prefix$k.") else listOf("$prefix$k")
}

class DocumentWriteBatch(val firestore: FirebaseFirestore) {
    val mutations = ArrayList<DocumentMutation>()
    var committed = false

    /**
     * Throws IllegalStateException through check once committed is true.
     */
    fun verifyNotCommitted() =
        check(!committed) { "A write batch can no longer be used after commit() has been called." }

    fun set(ref: DocumentReference, data: Map<String, Any?>, mode: WriteMode): DocumentWriteBatch {
        firestore.j(ref)
        verifyNotCommitted()
        // Overwrite passes a null mask. Merge-all passes the data's leaf paths, so the mask names
        // every written field.
        mutations.add(SetOperation(ref.a, data, if (mode.all) leafPaths(data) else mode.fieldMask))
        return this
    }
}
