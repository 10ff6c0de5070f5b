// Stand-in for Firebase Messaging: the auto-init flag, and the FCM topic service.
package com.google.firebase.messaging

object FirebaseMessaging {
    var autoInit = true

    fun d() = this

    /**
     * Kept in memory only, unlike the real flag, which persists across restarts.
     */
    fun k(enabled: Boolean) = run { autoInit = enabled }
}

class TopicService {
    val topics = HashSet<String>()

    fun perform(operation: String) {
        val topic = operation.substring(2)
        if (operation[0] == 'S') topics.add(topic) else topics.remove(topic)
    }
}
