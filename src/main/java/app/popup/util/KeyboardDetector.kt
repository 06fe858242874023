package app.popup.util

import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import java.lang.ref.WeakReference

/**
 * An invisible popup window that pans with the soft keyboard. On each global layout of its content
 * it compares the visible frame with the screen height and reports whether the keyboard is shown.
 */
class KeyboardDetector : PopupWindow() {

    interface KeyboardStateListener {
        fun onKeyboardVisibilityChanged(
            keyboardVisible: Boolean,
            baseWindowHeight: Int,
            statusBarVisibleHeight: Int,
            navBarHeight: Int,
            adjustTop: Int
        )
    }

    var keyboardListener: KeyboardStateListener? = null
    val listeners: MutableList<WeakReference<KeyboardStateListener>> = ArrayList()
    var screenSize: Point = Point()
    private var lastBottom = -1

    val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { measure() }

    private fun measure() {
        val view = contentView ?: return
        val frame = Rect()
        view.getWindowVisibleDisplayFrame(frame)
        if (frame.bottom == lastBottom) return
        lastBottom = frame.bottom
        // More than 15% of the screen hidden below the visible frame means the keyboard is open.
        val hidden = screenSize.y - frame.bottom
        val visible = hidden > screenSize.y * 0.15
        val navBarId = Resources.getSystem().getIdentifier("navigation_bar_height", "dimen", "android")
        val navBarHeight = if (navBarId > 0) Resources.getSystem().getDimensionPixelSize(navBarId) else 0
        keyboardListener?.onKeyboardVisibilityChanged(visible, frame.bottom, frame.top, navBarHeight, hidden)
        listeners.toList().forEach { it.get()?.onKeyboardVisibilityChanged(visible, frame.bottom, frame.top, navBarHeight, hidden) }
    }

    /** Waits until the parent has a window token: a dialog calls this from onCreate, before attach. */
    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        if (parent.windowToken != null) {
            super.showAtLocation(parent, gravity, x, y)
        } else {
            parent.post {
                if (parent.windowToken != null && !isShowing) super.showAtLocation(parent, gravity, x, y)
            }
        }
    }
}
