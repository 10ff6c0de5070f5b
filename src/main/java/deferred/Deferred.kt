/*
 * A callback for when a session's provider is ready, plus a local alias for the provider type.
 */
package deferred

interface Deferred {
    interface Handler {
        fun onSessionReady(provider: Provider)
    }
}

typealias Provider = util.Provider
