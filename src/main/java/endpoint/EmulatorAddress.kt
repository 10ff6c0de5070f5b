/*
 * Host and port of a local emulator; Functions uses it to build http URLs in place of production
 * ones.
 */
package endpoint

class EmulatorAddress(val host: String, val port: Int)
