/*
 * Declares a callback that receives one untyped result.
 */
package webview;

public interface CompleteListener { void handleResult(Object result); }
