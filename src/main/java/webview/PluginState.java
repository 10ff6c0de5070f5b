/*
 * Owns one instance registry, created together with the state.
 */
package webview;

public class PluginState {
    public final InstanceRegistry registry = new InstanceRegistry();
}
