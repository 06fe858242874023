package app.webview.filechooser

import android.net.Uri

// Opens the chooser when granted, otherwise reports no file to the pending callback.
class UploadStep(
    private val uploader: WebViewFileUploader,
    private val callback: (Uri?) -> Unit,
    private val mimeType: String?
) : (Boolean) -> Unit {
    /**
     * A denial answers this request's callback with null, as no chooser was opened for it.
     */
    override fun invoke(granted: Boolean) {
        if (granted) {
            uploader.openChooser(callback, mimeType)
        } else {
            callback(null)
        }
    }
}
