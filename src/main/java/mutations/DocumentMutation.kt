/*
 * Set, patch and delete mutations over a field map, where null means missing or deleted. apply
 * skips applyTo when the precondition fails. merge writes dotted paths into nested maps and builds
 * new maps rather than changing the input.
 */
package mutations

import model.DocKey

typealias Data = Map<String, Any?>

/** exists null = no precondition, else the document must (not) exist. */
class WriteCondition(val exists: Boolean?) {
  fun holds(d: Data?) = exists == null || exists == (d != null)

  companion object {
    @JvmField val none = WriteCondition(null)
    @JvmStatic fun exists(e: Boolean) = WriteCondition(e)
  }
}

abstract class DocumentMutation(@JvmField val key: DocKey, @JvmField val precondition: WriteCondition) {
  /** null = deleted */
  abstract fun applyTo(data: Data?): Data?

  /** Local view: a failed precondition changes nothing. */
  fun apply(d: Data?) = if (precondition.holds(d)) applyTo(d) else d

  protected fun merge(d: Data?, paths: Collection<String>, value: (String) -> Any?) =
    paths.fold(d.orEmpty()) { m, p -> put(m, p.split('.'), value(p)) }

  /**
   * Example: put({a={x=1}}, [a, y], 2) gives {a={x=1, y=2}}; if the value at a is not a map, it is
   * replaced by a fresh map that holds only y.
   */
  private fun put(m: Data, ks: List<String>, v: Any?): Data =
    m + (ks[0] to if (ks.size == 1) v else put(m[ks[0]] as? Data ?: mapOf(), ks.drop(1), v))
}

class SetOperation(key: DocKey, val data: Data, val fieldMask: List<String>?) :
  DocumentMutation(key, WriteCondition.none) {
  /**
   * Without a mask the new data replaces the old entirely; with one, each masked path is read from
   * this.data, giving null where it is absent, and merged into the old data.
   */
  override fun applyTo(data: Data?) = if (fieldMask == null) this.data else
    merge(data, fieldMask) { it.split('.').fold(this.data as Any?) { m, k -> (m as? Data)?.get(k) } }
}

/** Update: sets the given dotted paths. */
class PatchOperation(key: DocKey, val data: Data, precondition: WriteCondition) :
  DocumentMutation(key, precondition) {
  override fun applyTo(data: Data?) = merge(data, this.data.keys) { this.data[it] }
}

class DeleteOperation(key: DocKey, precondition: WriteCondition) : DocumentMutation(key, precondition) {
  override fun applyTo(data: Data?): Data? = null
}
