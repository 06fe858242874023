package com.navercorp.nng.android.sdk.ui

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.feed.list.PopupEventListener
import app.permission.PermissionHelper
import app.popup.view.BaseStackView
import app.web.upload.WebViewFileUploader
import app.webview.filechooser.UploadStep
import app.webview.filechooser.UriActionRunner
import app.webview.filechooser.WebViewPermission
import app.webview.filechooser.WebViewFileUploader as ChooserStepUploader

/**
 * A stack page showing one web page. A String delivered to it is loaded as the URL; page events
 * go to the popup's listener, special-scheme links to UriActionRunner and file inputs to the
 * file uploaders.
 */
class WebViewFragment(private val activity: Activity) : BaseStackView(activity) {

    var webView: WebView? = null
    private var pageListener: PopupEventListener? = null
    private val webUploader = WebViewFileUploader(activity)
    private val chooserStepUploader = ChooserStepUploader(activity)

    fun setPageFinishedListener(listener: PopupEventListener?) {
        pageListener = listener
    }

    /**
     * Builds the WebView on the first attach and reuses it on later ones.
     */
    override fun createView(inflater: LayoutInflater): View? {
        var view = webView
        if (view == null) {
            view = WebView(context)
            view.settings.javaScriptEnabled = true
            view.webViewClient = PageClient()
            view.webChromeClient = PageChromeClient()
            addView(view, createMatchParentLayoutParams())
            webView = view
        }
        return view
    }

    override fun restoreState(bundle: Bundle?) {
    }

    override fun getAnchorViewUsingByKeyboardDetector(): View? {
        return webView
    }

    override fun deliverToTarget(target: Any?) {
        if (target is String) {
            webView?.loadUrl(target)
        } else {
            super.deliverToTarget(target)
        }
    }

    inner class PageClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            pageListener?.onPageStarted(view, url)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            pageListener?.onPageFinished(view, url)
        }

        /**
         * true when UriActionRunner handled the link; http(s) links load in the page.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return UriActionRunner.dispatchUri(view.context, request.url.toString())
        }
    }

    inner class PageChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            pageListener?.onPageProgress(view, newProgress, newProgress >= 100)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            return webUploader.onShowFileChooser(filePathCallback, fileChooserParams)
        }

        /**
         * The single-file entry of older WebViews: asks the camera permission, then opens the
         * chooser for the accepted type.
         */
        override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?, capture: String?) {
            PermissionHelper.request(
                activity,
                WebViewPermission.CAMERA,
                UploadStep(chooserStepUploader, { uploadMsg.onReceiveValue(it) }, acceptType)
            )
        }
    }
}
