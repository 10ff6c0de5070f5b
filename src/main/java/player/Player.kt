/*
 * Declares a player contract with an empty position-info class.
 */
package player

interface Player {
  class PositionInfo
}
