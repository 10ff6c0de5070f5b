/*
 * Makes Step a second name for util.Mapper; both denote one interface.
 */
package storetasks

typealias Step = util.Mapper
