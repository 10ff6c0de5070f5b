/*
 * Records bundle metadata in the store under its bundle id when run, replacing any entry with the
 * same id.
 */
package dispatch

import bundles.BundleMetadata
import localstore.LocalStore

/** Kind 25: saves the bundle's metadata in the local store. */
class PairAction(val kind: Int, val store: LocalStore, val metadata: BundleMetadata) : Runnable {
  override fun run() { store.bundles[metadata.id] = metadata }
}
