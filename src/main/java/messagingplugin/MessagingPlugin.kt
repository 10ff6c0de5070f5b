/*
 * Lets this package refer to the messaging plugin class by its own name.
 */
package messagingplugin

typealias MessagingPlugin = messaging.MessagingPlugin
