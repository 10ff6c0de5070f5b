/*
 * Implements the instance host API while holding only an owner reference.
 */
package plugin;

import webview.WebViewApi;

public class RegistryClearer implements WebViewApi.InstanceHostApi {
    public final Object owner;

    public RegistryClearer(Object owner) { this.owner = owner; }
}
