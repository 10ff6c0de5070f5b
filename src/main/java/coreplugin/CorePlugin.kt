/*
 * An alias that gives the core plug-in class a name in this package.
 */
package coreplugin

typealias CorePlugin = firebasecore.CorePlugin
