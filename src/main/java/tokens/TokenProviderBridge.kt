/*
 * Each refresh, direct or through listener, increments tokenCounter while holding this object's
 * lock.
 */
package tokens

import auth.AuthTokenProvider

/** An auth token provider given its source later. */
class TokenProviderBridge : AuthTokenProvider() {
    val listener = Runnable { refresh() }

    fun refresh() = synchronized(this) { tokenCounter++ }
}
