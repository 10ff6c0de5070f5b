/*
 * Declares a callback that takes one untyped result object.
 */
package webview;

public interface FinishCallback { void handleResult(Object result); }
