package app.feed.list

import android.webkit.WebView

/**
 * Page load events of a web page shown in a popup.
 */
interface PopupEventListener {
    fun onPageStarted(webView: WebView, url: String?)

    /**
     * @param isComplete true once loading is complete (progress 100)
     */
    fun onPageProgress(view: WebView, progress: Int, isComplete: Boolean)
    fun onPageFinished(webView: WebView, url: String?)
}
