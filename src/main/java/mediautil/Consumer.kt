/*
 * Declares a single-method callback that accepts any non-null value and returns nothing.
 */
package mediautil

interface Consumer {
  fun accept(o: Any)
}
