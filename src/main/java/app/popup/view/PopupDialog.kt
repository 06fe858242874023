/*
 * Shows popup content as a dialog whose page history and back handling come from BaseDialog's
 * backPressedDispatcher. The dialog reuses the shared popup frame layout for its back, close and
 * indicator controls. onCreate inflates the frame and starts a keyboard detector window anchored
 * at the top of the root, with this dialog as its keyboard listener. Keyboard visibility changes
 * then rewrite the dialog's system UI flags. Stack pushes, pops and page starts refresh the
 * controls, and dismiss tears the detector down after the dialog itself closes.
 */
package app.popup.view

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.lifecycle.Lifecycle
import app.lounge.ui.LoungeDialogs
import app.feed.list.PopupEventListener
import app.sdk.lib.internal.core.util.CurrentScreen
import app.popup.util.KeyboardDetector
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.ui.custom.IndicatorView

class PopupDialog(context: Context, lifecycle: Lifecycle, themeResId: Int) : BaseDialog(context, lifecycle, themeResId), PopupEventListener {

    /**
     * Created in onCreate and released in dismiss; dismiss reads it, so dismiss must only run
     * after onCreate.
     */
    lateinit var keyboardDetector: KeyboardDetector

    lateinit var contentView: FrameLayout
    lateinit var backButton: ImageView
    lateinit var closeButton: ImageView
    lateinit var indicator: IndicatorView

    /**
     * Returns the content frame bound in onCreate; calling it earlier fails on the uninitialized
     * property.
     */
    fun contentFrame(): View = contentView

    private fun updateButtonVisibility() {
        // Does nothing until the dispatcher's top entry has content; the back button follows
        // canGoBack and the indicator follows the top content's showsIndicator.
        backPressedDispatcher.peek()?.content?.run {
            backButton.visibility = when {
                backPressedDispatcher.canGoBack() -> View.VISIBLE
                else -> View.GONE
            }
            indicator.visibility = when {
                this.showsIndicator() -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    /**
     * PopupEventListener 의 이벤트 핸들러
     * webview 관련 로드 이벤트 시 UI 변경
     */
    override fun onPageStarted(webView: WebView, url: String?) {
        // Only page starts refresh the controls in this dialog; a finished page leaves them as
        // they are.
        updateButtonVisibility()
    }

    override fun onPageProgress(view: WebView, progress: Int, isComplete: Boolean) {}

    override fun onPageFinished(webView: WebView, url: String?) {
    }

    /**
     * 스택에 기록이 둘 이상이면 pop, 아니면 Dialog 닫기
     */
    fun popOrDismiss() {
        when {
            // With a single record, e.g. only the first page, this dismisses instead of popping,
            // so this path never empties the stack.
            backPressedDispatcher.stack.size > 1 -> backPressedDispatcher.pop()
            else -> dismiss()
        }
    }

    override fun onKeyboardVisibilityChanged(keyboardVisible: Boolean, baseWindowHeight: Int, statusBarVisibleHeight: Int, navBarHeight: Int, adjustTop: Int) {
        val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (keyboardVisible) {
            // In landscape a shown keyboard leaves the window flags untouched.
            if (isLandscape) return
            // When a host activity exists, the flags are replaced by SYSTEM_UI_FLAG_IMMERSIVE
            // alone, dropping the fullscreen and sticky flags while the keyboard is up.
            window?.takeIf { null != getActivity() }?.run { decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE }
        } else {
            val dialogWindow = window ?: return
            val hostActivity = getActivity() ?: return
            // Once the keyboard hides, the dialog copies the host window's flags and adds
            // hide-navigation, layout-stable and immersive-sticky. Orientation does not matter on
            // this path, and a missing window or host activity returns early.
            dialogWindow.decorView.systemUiVisibility = (hostActivity.window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        setContentView(R.layout.nng_popup_frame)

        // The detector is set up as an untouchable, unfocusable window that needs the input method
        // and pans for it. It takes the current screen size, and its layout listener is attached
        // to its own content view before showAtLocation places it at the top of the root.
        keyboardDetector = KeyboardDetector().also {
            val root = this.findViewById<View>(R.id.root)
            it.contentView = FrameLayout(root.context)
            it.setWindowLayoutMode(0, 0)
            it.isTouchable = false
            it.isFocusable = false
            it.isOutsideTouchable = true
            it.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            it.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            it.keyboardListener = this
            it.screenSize = CurrentScreen.getInstance().currentSize()
            it.contentView.viewTreeObserver.addOnGlobalLayoutListener(it.layoutListener)
            it.showAtLocation(root, Gravity.TOP, 0, 0)
        }

        contentView = findViewById(R.id.content_view)
        backButton = findViewById(R.id.back_btn)
        closeButton = findViewById(R.id.close_btn)
        indicator = findViewById(R.id.indicator)

        // 뒤로/닫기 버튼 탭 시 동작 지정
        backButton.setOnClickListener { onBackPressed() }
        // Close is handed to LoungeDialogs rather than dismissing this dialog directly.
        closeButton.setOnClickListener { LoungeDialogs.dismissDialog(true) }
    }

    /**
     * StackListener 의 이벤트 핸들러
     * ViewStackManager 스택 변경에 따른 UI 변경
     */
    override fun onRecordPushed(stackRecord: ContentEntry, index: Int) {
        updateButtonVisibility()
    }

    override fun onRecordPopped(stackRecord: ContentEntry, index: Int) {
        updateButtonVisibility()
    }

    override fun dismiss() {
        // The dialog closes first. Then the detector window is dismissed, its layout listener is
        // removed and its listeners are cleared, so it makes no further callbacks.
        super.dismiss()
        keyboardDetector.run {
            dismiss()
            contentView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            listeners.clear()
        }
    }
}
