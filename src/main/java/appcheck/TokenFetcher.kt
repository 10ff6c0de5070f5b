/*
 * Holds only the fixed tag string, with no fetch logic of its own.
 */
package appcheck

/** App Check token provider; logs fetch errors under its tag. */
class TokenFetcher {
    val tag = "AppCheckTokens"
}
