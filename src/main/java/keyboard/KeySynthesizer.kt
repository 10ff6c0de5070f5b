/*
 * Sends synthesized key events over a message channel, with times converted to microseconds.
 */
package keyboard

import messaging.MessageChannel

/** Sends key events to the engine, time in microseconds. */
class KeySynthesizer(private val engine: MessageChannel) {
    /**
     * The time is multiplied by 1000, so it is taken in milliseconds here: 5 ms goes out as 5000.
     * The null callback means no reply is handled.
     */
    fun synthesize(down: Boolean, physicalKey: Long, logicalKey: Long, time: Long) =
        engine.invokeMethod("flutter/keydata", mapOf("down" to down, "physical" to physicalKey, "logical" to logicalKey, "time" to time * 1000), null)
}

class KeyTable {
    class KeyPair(val physicalKey: Long, val logicalKey: Long)
}

class KeyboardManager {
    class EventCallbackBuilder {
        fun interface Callback { fun onKeyEventHandled(handled: Boolean) }
    }
}
