/*
 * A callback for session errors in which every argument may be null; Dispatcher holds a window
 * index and a period id.
 */
package drm

import source.MediaSourceSpec.PeriodId

interface SessionEventListener {
  fun onSessionError(windowIndex: Int?, periodId: PeriodId?, e: Exception?)

  class Dispatcher(val windowIndex: Int, val periodId: PeriodId?)
}
