/*
 * Declares a callback that receives one untyped result.
 */
package webview;

public interface VoidCallback { void handleResult(Object result); }
