/*
 * A callback that completes a pending result with a value.
 */
package futures;

public interface Completer { void complete(Object value); }
