/*
 * Player listener callbacks for audio, media info, device state and track list changes, with empty
 * data classes and a track group sized by its formats.
 */
package media

import format.TrackFormat

interface Player {
  interface Listener {
    fun onAudioSettingsChanged(s: AudioSettings)
    fun onMediaInfoChanged(m: MediaInfo)
    fun onDeviceStateChanged(s: DeviceState)
    fun onTrackListChanged(t: TrackList)
  }
}

class AudioSettings
class MediaInfo
class DeviceState
class TrackList

class TrackGroup(vararg formats: TrackFormat) {
  /**
   * Example: TrackGroup(f1, f2).length is 2.
   */
  val length = formats.size
}

class MediaSourceHolder {
  class Entry(private val timeline: Any) {
    fun timeline() = timeline
  }
}
