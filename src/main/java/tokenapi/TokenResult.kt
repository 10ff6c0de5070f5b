/*
 * Exposes the stored token and error through read-only accessor methods.
 */
package tokenapi

/** An App Check token, or the error of its fetch. */
class TokenResult(private val token: String?, private val error: Exception?) {
    fun token() = token
    fun error() = error
}
