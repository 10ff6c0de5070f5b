/*
 * Helpers that throw AssertionError with a fixed prefix when an internal check fails.
 */
package checks;

/** Internal assertions: a failure throws an AssertionError carrying the message. */
public final class Assert {
    /**
     * Always throws; the return type lets a caller write throw fail(...) where the compiler needs
     * a throw.
     */
    public static AssertionError fail(String message, Throwable cause) {
        throw new AssertionError("INTERNAL ASSERTION FAILED: " + message, cause);
    }

    public static AssertionError fail(String message) {
        throw new AssertionError("INTERNAL ASSERTION FAILED: " + message);
    }

    /**
     * Throws only when the condition is false; the message is evaluated before the check either
     * way.
     */
    public static void hardAssert(String message, boolean condition) {
        if (!condition) fail(message);
    }
}
