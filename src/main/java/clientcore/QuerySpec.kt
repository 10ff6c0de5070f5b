/*
 * An alias that lets this package name the sync package's query type directly.
 */
package clientcore

typealias QuerySpec = sync.QuerySpec
