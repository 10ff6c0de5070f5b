/*
 * Holds only the version map; nothing else is recorded for a transaction.
 */
package clientcore

import model.DocKey
import model.RecordVersion

/** A transaction: the version of each document at its first read. */
class StoreTransaction {
    val readVersions = HashMap<DocKey, RecordVersion>()
}
