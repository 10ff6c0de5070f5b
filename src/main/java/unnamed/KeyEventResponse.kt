/*
 * Wraps a keyboard callback as a key-event response handler, and declares a contract for a
 * readable enabled flag.
 */
package unnamed

import channels.KeyEventChannel
import keyboard.KeyboardManager

class KeyEventResponse(val callback: KeyboardManager.EventCallbackBuilder.Callback) : KeyEventChannel.ResponseHandler

interface FeatureToggle {
    val isEnabled: Boolean
}
