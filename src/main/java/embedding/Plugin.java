/*
 * Gives a plug-in binding access to assets, whose lookup builds a path by prefixing the name with
 * the flutter_assets directory.
 */
package embedding;

public class Plugin {
    public static class Binding { public final Assets assets = new Assets(); }

    /* The app's Flutter assets, packed under flutter_assets/. */
    public static class Assets {
        public Object lookupAssetPath(String name) { return "flutter_assets/" + name; }
    }
}
