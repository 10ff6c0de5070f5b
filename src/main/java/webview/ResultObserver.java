/*
 * Declares a member-less webview subtype of work.PendingResult.
 */
package webview;

public interface ResultObserver extends work.PendingResult {}
