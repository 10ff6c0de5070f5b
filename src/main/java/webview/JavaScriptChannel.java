/*
 * Names one JavaScript channel and keeps the Flutter API and Android handler it was built with.
 */
package webview;

import android.os.Handler;

public class JavaScriptChannel {
    public final Object flutterApi;
    public final String channelName;
    public final Handler handler;

    public JavaScriptChannel(Object flutterApi, String channelName, Handler handler) {
        this.flutterApi = flutterApi; this.channelName = channelName; this.handler = handler;
    }
}
