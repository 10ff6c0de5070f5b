/*
 * Declares the event type that a listener set invokes on each listener.
 */
package listeners

class ListenerSet {
  interface Event {
    fun invoke(o: Any)
  }
}
