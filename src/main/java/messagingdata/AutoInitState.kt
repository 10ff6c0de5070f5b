/*
 * Reads the messaging instance's auto-init flag once, at construction, into a one-entry map.
 */
package messagingdata

import com.google.firebase.messaging.FirebaseMessaging

class AutoInitState(messaging: FirebaseMessaging) : HashMap<String, Any>(mapOf("isAutoInitEnabled" to messaging.autoInit))
