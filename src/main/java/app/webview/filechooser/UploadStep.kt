package app.webview.filechooser

import android.net.Uri

// Opens the chooser when granted, otherwise reports no file to the pending callback.
class UploadStep(
    private val uploader: WebViewFileUploader,
    private val callback: (Uri?) -> Unit,
    private val mimeType: String?
) : (Boolean) -> Unit {
    /**
     * A denial answers uploader.uploadCallback, not callback, so only a callback already stored on
     * the uploader gets null.
     */
    override fun invoke(granted: Boolean) {
        if (granted) {
            uploader.openChooser(callback, mimeType)
        } else {
            uploader.uploadCallback?.invoke(null)
        }
    }
}
