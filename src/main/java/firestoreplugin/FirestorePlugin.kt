/*
 * Message types for the Firestore plug-in, plus a shared map from app to Firestore instance.
 */
package firestoreplugin

import com.google.firebase.firestore.FirebaseFirestore

class FirestoreMessages {
    /**
     * A data class, so two FirestoreApp values with the same name are equal and find the same
     * instance.
     */
    data class FirestoreApp(val appName: String)

    interface VoidReply {
        fun success(result: Void?)
        fun error(error: Throwable)
    }

    /** [type] is the write's enum code (ordinal + 1, 0 = missing). */
    class DocumentWrite(val type: Int, val path: String?, val data: Map<String, Any?>?, val options: WriteOptions?)

    /** [mergeFields]: each field path as its segments. */
    class WriteOptions(val merge: Boolean?, val mergeFields: List<List<String>>?)

    enum class IndexRequest { ENABLE, DISABLE, DELETE_ALL }
}

object FirestorePlugin {
    /** The Firestore instance of each app. */
    @JvmField val instances = HashMap<FirestoreMessages.FirestoreApp, FirebaseFirestore>()

    /**
     * Throws NullPointerException when no instance is stored for the app.
     */
    fun firestoreFor(app: FirestoreMessages.FirestoreApp) = instances[app]!!
}
