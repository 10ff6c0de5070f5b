/*
 * Reads one document from the client's local store as a Callable, so the read can be submitted to
 * the client's queue.
 */
package clientcore

import model.DocKey
import java.util.concurrent.Callable

typealias StoreClient = firestorecore.FirestoreClient

/** Reads one document, found or missing, from the client's local store. */
class DocumentLookup(private val client: StoreClient, private val key: DocKey) : Callable<Any?> {
    /**
     * Gives the overlay when queued mutations touch the key; otherwise gives the cached record or
     * a NONE-version placeholder.
     */
    override fun call() = client.localStore.localDocuments.getDocuments(setOf(key))[key]
}
