/*
 * Pairs an event store with a scheduler that is called with a context and an attempt number.
 */
package scheduling

import eventstore.EventStore

class RescheduleTask(val eventStore: EventStore, val scheduler: Scheduler) {
  interface Scheduler {
    fun schedule(context: Any, attempt: Int)
  }
}

/** metrics: dropped-event counts by reason. */
class UploadRunner {
  @JvmField val metrics = HashMap<String, Long>()
}
