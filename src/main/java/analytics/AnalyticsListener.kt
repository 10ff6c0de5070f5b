/*
 * Declares playback discontinuity callbacks, with and without a reason code; the nested EventTime
 * class carries no data.
 */
package analytics

interface AnalyticsListener {
  fun onDiscontinuity()
  fun onDiscontinuityReason(reason: Int)

  class EventTime
}
