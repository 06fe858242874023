/*
 * A BaseStackView page that builds, in code, a white vertical column holding a title, a body and
 * an image, and fills it from the four public fields. bindContent does nothing until the views
 * exist, so fields may be set before or after createView, which binds them at its end.
 * deliverToTarget keeps an Int target as requestCode and passes anything else on to the base
 * class.
 */
package app.popup

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.DialogUtils
import app.popup.view.BaseStackView

/**
 * A popup page showing a title, a body and an image. The request code it is shown for arrives
 * through deferOrDeliver.
 */
open class PopupView(val activity: Activity) : BaseStackView(activity) {

    var requestCode: Int? = null
    var title: String? = null
    var body: String? = null
    var imageUri: Uri? = null

    lateinit var titleView: TextView
    lateinit var bodyView: TextView
    lateinit var imageView: ImageView

    override fun createView(inflater: LayoutInflater): View? {
        // Removes the column from any earlier createView so a recreated page does not stack a
        // second one.
        removeAllViews()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
        }
        titleView = TextView(context).apply { textSize = 18f }
        bodyView = TextView(context)
        imageView = ImageView(context).apply { adjustViewBounds = true }
        content.addView(titleView)
        content.addView(bodyView)
        content.addView(imageView)
        addView(content, createMatchParentLayoutParams())
        bindContent()
        return content
    }

    /** Puts the current title, body and image into the views; empty parts are hidden. */
    fun bindContent() {
        // Before createView the views are unset. Fields set by then are bound when createView
        // calls this method.
        if (!this::titleView.isInitialized) return
        titleView.text = title
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        bodyView.text = body
        bodyView.visibility = if (body.isNullOrEmpty()) View.GONE else View.VISIBLE
        val uri = imageUri
        // The image view is hidden whenever there is no URI, whatever its scheme would be.
        imageView.visibility = if (uri == null) View.GONE else View.VISIBLE
        // http and https images load through DialogUtils.loadImage. Any other scheme, e.g. file or
        // content, goes straight to setImageURI, and no URI clears the image.
        when (uri?.scheme) {
            null -> imageView.setImageDrawable(null)
            "http", "https" -> DialogUtils.loadImage(activity, uri.toString(), imageView, true)
            else -> imageView.setImageURI(uri)
        }
    }

    override fun deliverToTarget(target: Any?) {
        // Only an Int target becomes the request code. Anything else, including null, goes to the
        // base handling.
        if (target is Int) {
            requestCode = target
        } else {
            super.deliverToTarget(target)
        }
    }

    override fun restoreState(bundle: Bundle?) {}
}
