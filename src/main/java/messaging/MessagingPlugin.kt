/*
 * Declares how native code calls Dart with an optional reply, a sink for answering Dart's calls,
 * and a plugin that holds one channel.
 */
package messaging

/** A channel to Dart; Reply takes Dart's answer, Handler Dart's call. */
fun interface MessageChannel {
    fun invokeMethod(method: String, arguments: Any?, reply: Reply?)

    interface Reply { fun onKeyEventReply(o: Any?) }

    interface Handler { fun handleMethodCall(o: Any?, replySink: ReplySink) }
}

fun interface ReplySink { fun send(reply: Any?) }

class MessagingPlugin(@JvmField val channel: MessageChannel)
