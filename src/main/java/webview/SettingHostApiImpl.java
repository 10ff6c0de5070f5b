/*
 * Implements the setting host API over the instance registry; setEnabled needs its id to name a
 * registered WebSettings, because an unknown id yields null and the call fails.
 */
package webview;

import android.webkit.WebSettings;

public class SettingHostApiImpl implements WebViewApi.SettingHostApi {
    public final InstanceRegistry instances;

    public SettingHostApiImpl(InstanceRegistry instances) { this.instances = instances; }

    /* Turns JavaScript on or off in the WebSettings registered under id. */
    public void setEnabled(Boolean enabled, Long id) {
        ((WebSettings) instances.getInstance(id)).setJavaScriptEnabled(enabled);
    }
}
