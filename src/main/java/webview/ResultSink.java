/*
 * Declares another member-less webview subtype of work.PendingResult.
 */
package webview;

public interface ResultSink extends work.PendingResult {}
