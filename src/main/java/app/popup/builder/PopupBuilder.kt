package app.popup.builder

import android.app.Activity
import android.net.Uri
import app.popup.PopupView

/**
 * The popup page whose title, body and image the caller sets.
 */
class PopupBuilder(activity: Activity) : PopupView(activity) {

    fun setTitle(title: String): PopupBuilder {
        this.title = title
        bindContent()
        return this
    }

    fun setBody(body: String?): PopupBuilder {
        this.body = body
        bindContent()
        return this
    }

    fun setImageUri(uri: Uri?): PopupBuilder {
        this.imageUri = uri
        bindContent()
        return this
    }
}
