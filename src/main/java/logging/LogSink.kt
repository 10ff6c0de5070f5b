/*
 * Formats the message with String.format, whose exceptions for a bad format escape before anything
 * is logged, then writes the text at the given priority.
 */
package logging

import android.util.Log

/** Formats a message and writes it through android.util.Log at the given priority. */
object LogSink {
    @JvmStatic
    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        Log.println(level, tag, String.format(format, *args))
    }
}
