/*
 * Declares a session manager with an empty callback contract.
 */
package sessions

class SessionManager {
  interface Callback
}
