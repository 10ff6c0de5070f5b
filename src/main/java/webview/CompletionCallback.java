/*
 * Declares a member-less webview subtype of futures.Completer.
 */
package webview;

public interface CompletionCallback extends futures.Completer {}
