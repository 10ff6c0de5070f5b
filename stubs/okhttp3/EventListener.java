// Stand-in for OkHttp's EventListener under the obfuscated names that the code calls.
package okhttp3;

public abstract class EventListener {
    /** The listener that ignores every event. */
    public static final EventListener a = new EventListener() {};

    public interface Factory {
        EventListener b();
    }
}
