/*
 * Declares a listeners holder with an empty nested callback contract.
 */
package storeutil

class Listeners {
    interface Callback
}
