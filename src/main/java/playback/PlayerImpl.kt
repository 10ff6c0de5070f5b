/*
 * Holds a player's media info and declares listener contracts for period changes and per-window
 * load data, together with small holders that keep a reference to their owner or listener.
 */
package playback

import drm.SessionEventListener
import media.MediaInfo
import source.LoadData
import source.MediaSourceSpec.PeriodId

class PlayerImpl(@JvmField var mediaInfo: MediaInfo) {
  inner class ComponentListener {
    val outer = this@PlayerImpl
  }
}

class PlayerInternals {
  interface UpdateListener
}

class ReuseEvaluation

class QueueTracker(val listener: Listener) {
  interface Listener {
    fun onPeriodChanged(timeline: Any, periodId: PeriodId?)
  }
}

class SourceEvents(val eventListener: Listener) {
  interface Listener : SessionEventListener {
    fun onLoadData(windowIndex: Int?, periodId: PeriodId?, data: LoadData?)
  }

  class Forwarder(val owner: SourceEvents)
}
