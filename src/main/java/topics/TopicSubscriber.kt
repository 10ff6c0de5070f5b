/*
 * Encodes topic operations as operation!topic strings and pairs waiting task sources with those
 * strings; syncIfNeeded performs each stored operation and completes the sources whose string
 * matches it.
 */
package topics

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.TopicService

class TopicOperation(operation: String, topic: String) {
    val serialized = "$operation!$topic"
}

class TopicStore {
    val queue = ArrayDeque<String>()
}

/** Sync sends each stored operation to the service, oldest first. */
class TopicSubscriber(private val service: TopicService) {
    val store = TopicStore()
    private val waiting = ArrayList<Pair<String, TaskCompletionSource<Void>>>()

    fun enqueue(operation: TopicOperation, source: TaskCompletionSource<Void>) = waiting.add(operation.serialized to source)

    fun syncIfNeeded() {
        while (true) {
            // The head is read and removed under the store lock but performed outside it; it is
            // removed only after perform returns, so a throwing perform leaves it queued.
            val next = synchronized(store) { store.queue.firstOrNull() } ?: return
            service.perform(next)
            synchronized(store) { store.queue.removeFirst() }
            // One perform completes every waiter with the same string; an already-completed source
            // makes trySetResult return false, so its entry stays in the list.
            waiting.removeAll { it.first == next && it.second.trySetResult(null) }
        }
    }
}
