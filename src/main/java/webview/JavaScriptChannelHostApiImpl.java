/*
 * Implements the JavaScript channel host API with the instance registry, an Android handler, a
 * creator and a Flutter API, all fixed at construction.
 */
package webview;

import android.os.Handler;

public class JavaScriptChannelHostApiImpl implements WebViewApi.JavaScriptChannelHostApi {
    public final InstanceRegistry instances;
    public final Handler handler;
    public final Object creator, flutterApi;

    public JavaScriptChannelHostApiImpl(InstanceRegistry instances, Handler handler, Object creator, Object flutterApi) {
        this.instances = instances; this.handler = handler; this.creator = creator; this.flutterApi = flutterApi;
    }
}
