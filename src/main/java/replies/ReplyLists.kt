/*
 * Builds reply lists: a one-element list for a value, and WebViewApi's list format for an error.
 */
package replies

import webview.WebViewApi

object ReplyLists {
    fun wrapValue(value: Any?) = arrayListOf(value)

    @JvmStatic fun wrapError(t: Throwable): ArrayList<Any?> = WebViewApi.wrapError(t)
}
