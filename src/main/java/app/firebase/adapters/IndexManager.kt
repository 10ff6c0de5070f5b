/*
 * Index controls for the persistent cache. Each call locks the client provider, makes sure it is
 * configured, and then forwards to the client.
 */
package app.firebase.adapters

import com.google.firebase.firestore.FirestoreClientProvider

/** The persistent cache's index manager. */
class IndexManager(val clientProvider: FirestoreClientProvider) {
    /**
     * Holding the provider's lock keeps configuration and the forwarded call from interleaving
     * with other code that locks the same provider.
     */
    fun disableAutoCreation() = synchronized(clientProvider) {
        clientProvider.ensureConfigured()
        clientProvider.client.setIndexAutoCreation(false)
    }

    fun deleteAllIndexes() = synchronized(clientProvider) {
        clientProvider.ensureConfigured()
        clientProvider.client.deleteAllIndexes()
    }
}
