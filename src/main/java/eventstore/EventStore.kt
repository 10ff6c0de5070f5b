/*
 * Keeps events with their times, drops those older than the age limit, and lists their distinct
 * contexts.
 */
package eventstore

/** Events as (context, time in ms). */
class EventStore(private val maxAgeMs: Long) {
  @JvmField val events = ArrayList<Pair<Any, Long>>()

  fun cleanUp(): Any? {
    val cutoff = System.currentTimeMillis() - maxAgeMs
    // Returns the removed events; an event whose time equals the cutoff is kept.
    return events.filter { it.second < cutoff }.also { events.removeAll(it) }
  }

  /**
   * distinct keeps first-seen order.
   */
  fun loadContexts() = events.map { it.first }.distinct()
}
