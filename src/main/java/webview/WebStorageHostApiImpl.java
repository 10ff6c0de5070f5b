/*
 * Implements the web storage host API over a shared instance registry.
 */
package webview;

public class WebStorageHostApiImpl implements WebViewApi.WebStorageHostApi {
    public final InstanceRegistry instances;

    public WebStorageHostApiImpl(InstanceRegistry instances) { this.instances = instances; }
}
