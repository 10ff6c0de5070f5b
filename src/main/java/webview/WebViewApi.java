/*
 * Groups the WebView bridge contracts: host-side API interfaces, Flutter-side reply callbacks and
 * the error reply format.
 */
package webview;

import java.util.ArrayList;
import java.util.Arrays;

public class WebViewApi {
    /* The error reply: [class name, message, null]. */
    public static ArrayList<Object> wrapError(Throwable t) {
        // Example: an IllegalStateException with message x becomes
        // [java.lang.IllegalStateException, x, null]; the copy into an ArrayList makes the reply
        // resizable, unlike the fixed-size Arrays.asList view.
        return new ArrayList<>(Arrays.asList(t.getClass().getName(), t.getMessage(), null));
    }

    public static class EventFlutterApi { public interface Reply { void handleResult(Object r); } }
    public static class ViewFlutterApi { public interface Reply { void handleResult(Object r); } }
    public static class ClientFlutterApi { public interface Reply { void handleResult(Object r); } }
    public interface ClientHostApi {}
    public interface AssetHostApi {}
    public interface InstanceHostApi {}
    public interface JavaScriptChannelHostApi {}
    public interface PermissionRequestHostApi {}
    public interface WebStorageHostApi {}
    public interface SettingHostApi {}
}
