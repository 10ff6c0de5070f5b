/*
 * Implements the permission request host API over a shared instance registry.
 */
package webview;

public class PermissionRequestHostApiImpl implements WebViewApi.PermissionRequestHostApi {
    public final InstanceRegistry instances;

    public PermissionRequestHostApiImpl(InstanceRegistry instances) { this.instances = instances; }
}
