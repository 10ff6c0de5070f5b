/*
 * Declares another member-less webview subtype of futures.Completer.
 */
package webview;

public interface DoneCallback extends futures.Completer {}
