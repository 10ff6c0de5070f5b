/*
 * Declares a critical-section contract whose runDeferred returns a nullable result.
 */
package sync

class Guard {
  interface CriticalSection {
    fun runDeferred(): Any?
  }
}
