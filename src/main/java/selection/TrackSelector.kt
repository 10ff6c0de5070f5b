/*
 * Declares track-selection types; TrackEntry keeps its group, track and support value as fields
 * and drops its other constructor arguments.
 */
package selection

import collections.RegularFrozenList
import media.TrackGroup

class TrackSelector {
  class TrackInfo {
    interface Factory {
      fun buildSlotOutput(num: Int, filter: TrackGroup, s: IntArray): RegularFrozenList
    }
  }

  class Parameters

  class TrackEntry(r: Int, @JvmField val group: TrackGroup, @JvmField val track: Int, p: Parameters, @JvmField val support: Int)
}
