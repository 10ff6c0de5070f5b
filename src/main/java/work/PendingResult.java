/*
 * Declares an empty marker interface for pending results.
 */
package work;

public interface PendingResult {}
