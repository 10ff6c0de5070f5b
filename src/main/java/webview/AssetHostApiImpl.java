/*
 * Implements the asset host API around one asset lookup given at construction.
 */
package webview;

public class AssetHostApiImpl implements WebViewApi.AssetHostApi {
    public final AssetLookup assetLookup;

    public AssetHostApiImpl(AssetLookup assetLookup) { this.assetLookup = assetLookup; }
}
