// Stand-in for OkHttp's EventListener under the obfuscated names that the code calls.
package okhttp3;

public abstract class EventListener {
    public interface Factory {
        EventListener b();
    }
}
