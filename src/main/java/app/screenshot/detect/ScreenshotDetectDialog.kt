/*
 * Popup dialog with a 0.7 dim that inflates its layout in setupContent, looks up the write view
 * and attaches WriteClickListener to it. findWriteImageView reads rootView, so it must run after
 * inflation, and the listener must be attached only after the view has been found. Keyboard
 * visibility changes are ignored.
 */
package app.screenshot.detect

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.dialog.builder.PresentedDialog
import com.navercorp.nng.android.sdk.R

class ScreenshotDetectDialog(context: Activity) : PresentedDialog<ScreenshotDetectModel, ScreenshotDetectModel.ScreenshotDetectListener>(context) {

    lateinit var rootView: View
    lateinit var writeImageView: View

    override fun setupContent(bundle: Bundle?) {
        // Inflated against the window's decor root only for its layout params, without attaching;
        // setContentView then attaches it.
        rootView = LayoutInflater.from(context).inflate(R.layout.dlg_popup_screenshot_detect, window!!.decorView.rootView as ViewGroup, false)
        setContentView(rootView)

        findWriteImageView()

        writeImageView.setOnClickListener(WriteClickListener(this))
    }

    override fun onKeyboardVisibilityChanged(keyboardVisible: Boolean, baseWindowHeight: Int, statusBarVisibleHeight: Int, navBarHeight: Int, adjustTop: Int) {
    }

    override fun getDimAmount(): Float {
        return 0.7f
    }

    fun findWriteImageView() {
        writeImageView = rootView.findViewById(R.id.dlg_popup_screenshot_detect_write_iv)
    }

    companion object
}
