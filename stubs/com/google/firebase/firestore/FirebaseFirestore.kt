// Stand-in for the Firestore SDK's public classes (obfuscated members), over FirestoreClient and the backend stand-in.
package com.google.firebase.firestore

import app.firebase.adapters.CacheSettings
import app.firebase.adapters.IndexManager
import backend.FirestoreBackend
import components.ComponentContainer
import com.google.android.gms.tasks.Task
import firestorecore.FirestoreClient
import model.DocKey
import model.DocumentRecord
import mutations.PatchOperation
import mutations.WriteCondition
import sync.QuerySpec
import util.Mapper

class FirebaseFirestoreSettings(@JvmField val e: CacheSettings?, @JvmField val c: Boolean)

/** Builds the client on first need. */
class FirestoreClientProvider(private val backend: FirestoreBackend) {
    lateinit var client: FirestoreClient

    @Synchronized fun ensureConfigured() {
        // The client gets no settings here, whereas Firestore builds its client from the
        // instance's settings.
        if (!::client.isInitialized) client = FirestoreClient(backend)
    }
}

class UserDataReader {
    /**
     * Keeps the map as given, unlike Firestore's reader, which validates keys as dotted field
     * paths and turns FieldValue sentinels into transforms.
     */
    fun parseUpdate(data: Map<String, Any?>) = ParsedUpdate(data)
}

class ParsedUpdate(private val data: Map<String, Any?>) {
    fun toMutation(key: DocKey, precondition: WriteCondition) = PatchOperation(key, data, precondition)
}

class FirebaseFirestore(val j: FirebaseFirestoreSettings, backend: FirestoreBackend) {
    val k = FirestoreClientProvider(backend)
    val h = UserDataReader()
    var m: IndexManager? = null

    fun d(path: String) = DocumentReference(DocKey(path), this)

    fun j(ref: DocumentReference) =
        require(ref.b === this) { "Provided document reference is from a different Cloud Firestore instance." }

    /** Runs [fn] against the configured client. */
    fun a(fn: Mapper): Task<*> = synchronized(k) {
        k.ensureConfigured()
        fn.apply(k.client) as Task<*>
    }
}

class DocumentReference(val a: DocKey, val b: FirebaseFirestore)

class DocumentSnapshot(
    val firestore: FirebaseFirestore, val key: DocKey, val document: DocumentRecord?,
    val isFromCache: Boolean, val hasPendingWrites: Boolean,
)

class Query(spec: QuerySpec, val firestore: FirebaseFirestore) : i(spec)

class Transaction(val b: FirebaseFirestore)

object FirestoreRegistrar {
    @JvmStatic fun a(c: ComponentContainer): Any =
        FirebaseFirestore(c.get(FirebaseFirestoreSettings::class.java), c.get(FirestoreBackend::class.java))
}
