/*
 * A numbered batch of mutations; applyTo runs, in list order, only the mutations for one key over
 * its data.
 */
package mutation

import firebasecore.WriteTime
import model.DocKey
import mutations.*

class MutationBatch(val batchId: Int, val writeTime: WriteTime, val mutations: List<DocumentMutation>) {
  fun getKeys() = mutations.mapTo(HashSet()) { it.key }

  fun applyTo(key: DocKey, d: Data?) = mutations.fold(d) { x, m -> if (m.key == key) m.apply(x) else x }
}
