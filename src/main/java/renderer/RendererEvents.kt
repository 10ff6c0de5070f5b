/*
 * Declares a format-change callback and a dispatcher that holds one listener.
 */
package renderer

import format.TrackFormat
import playback.ReuseEvaluation

interface RendererEvents {
  fun onFormatChanged(format: TrackFormat?, evaluation: ReuseEvaluation?)

  class Dispatcher(val listener: RendererEvents)
}
