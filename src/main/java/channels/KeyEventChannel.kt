/*
 * Declares empty marker interfaces for key event responses and system channel handlers.
 */
package channels

class KeyEventChannel {
    interface ResponseHandler
}

class SystemChannel {
    interface Handler
}
