/*
 * Declares an untyped supplier that produces one object on each get call.
 */
package util;

public interface Provider {
    Object get();
}
