/*
 * Adapts a write batch into a Mapper step whose input must be the client; any other input fails
 * the cast.
 */
package shared

import app.firebase.adapters.DocumentWriteBatch
import firestorecore.FirestoreClient
import util.Mapper

/** Kind 2: writes the batch's mutations through the client given. */
class BatchCommit(@JvmField val batch: DocumentWriteBatch, @JvmField val kind: Int) : Mapper {
    override fun apply(value: Any?): Any? = (value as FirestoreClient).write(batch.mutations)
}
