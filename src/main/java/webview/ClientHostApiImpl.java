/*
 * Implements the client host API over the shared instance registry, a creator and a Flutter API
 * object; the nested WebViewClient subclass keeps its own Flutter API reference.
 */
package webview;

import android.webkit.WebViewClient;

public class ClientHostApiImpl implements WebViewApi.ClientHostApi {
    public final InstanceRegistry instances;
    public final Object creator, flutterApi;

    public ClientHostApiImpl(InstanceRegistry instances, Object creator, Object flutterApi) {
        this.instances = instances; this.creator = creator; this.flutterApi = flutterApi;
    }

    public static class Client extends WebViewClient {
        public final Object flutterApi;

        public Client(Object flutterApi) { this.flutterApi = flutterApi; }
    }
}
