/*
 * Declares an empty class with no state or behavior of its own.
 */
package entries

class Entry
