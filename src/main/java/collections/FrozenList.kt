/*
 * A builder that gathers items into a mutable list and builds a read-only list from a copy of
 * them.
 */
package collections

class FrozenList {
  class Builder<T> {
    private val items = ArrayList<T>()

    fun add(item: T) {
      items.add(item)
    }

    /**
     * toList copies, so adding to the builder later does not change lists already built.
     */
    fun build() = RegularFrozenList(items.toList())
  }
}

class RegularFrozenList(items: List<Any?>) : List<Any?> by items
