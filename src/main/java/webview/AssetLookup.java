/*
 * A lookup type whose subclass keeps the binding it was built with.
 */
package webview;

public class AssetLookup {
    public static class BindingLookup extends AssetLookup {
        public final Object binding;

        public BindingLookup(Object binding) { this.binding = binding; }
    }
}
