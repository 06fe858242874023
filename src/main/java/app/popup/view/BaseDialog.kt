/*
 * A dialog that acts as its own lifecycle owner and hosts a ContentStack of pages that handles
 * back presses. Window events drive its registry: onCreate gives CREATED, attach gives RESUMED,
 * detach gives PAUSED and dismiss gives DESTROYED. A separate lifecycle passed in by the caller
 * gates when the stack is resumed or paused. Showing copies the owning activity's window flags and
 * system UI visibility so that the dialog keeps the activity's immersive look. SDK load and unload
 * callbacks are posted to the main thread on create and on dismiss.
 */
package app.popup.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.lounge.ui.LoungeDialogs
import app.popup.util.KeyboardDetector
import app.util.device.DeviceChecks
import com.navercorp.nng.android.sdk.R

/**
 * lifecycleState is the outside lifecycle that is checked before the stack is resumed or paused.
 * It is separate from this dialog's own registry.
 */
abstract class BaseDialog(context: Context, val lifecycleState: Lifecycle, themeResId: Int) :
    Dialog(context, themeResId),
    LifecycleObserverCallbacks,
    ContentStack.StackListener,
    KeyboardDetector.KeyboardStateListener,
    LifecycleOwner {

    val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

    /**
     * Registers the dialog as a stack listener as soon as the stack is built.
     */
    val backPressedDispatcher: ContentStack =
        ContentStack(lifecycleRegistry).apply { addListener(this@BaseDialog) }

    open fun getDimAmount(): Float {
        return 0.7f
    }

    override fun onCreate(owner: LifecycleOwner) {
    }

    override fun onResume(owner: LifecycleOwner) {
        // Runs again on every focus gain from onWindowFocusChanged. The hide-navigation and
        // immersive flags are added to the activity's current visibility each time, so they return
        // after the system bars have been revealed.
        if (lifecycleState.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            backPressedDispatcher.onResume(this)
            window?.let { window ->
                getActivity()?.let { appActivity ->
                    window.decorView.systemUiVisibility =
                        appActivity.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        if (lifecycleState.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            backPressedDispatcher.onPause(this)
        }
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onStop(owner: LifecycleOwner) {
    }

    override fun onDestroy(owner: LifecycleOwner) {
    }

    override fun dismiss() {
        super.dismiss()
        // The registry reaches DESTROYED only after the window is gone, and then the unload
        // callback is posted.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        LoungeDialogs.runOnMainThread {
            LoungeDialogs.callbackListener?.onSdkDidUnloaded()
        }
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Moving the registry from CREATED straight to RESUMED also passes through STARTED.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // Attaching the stack is posted to the main thread rather than done inline.
        LoungeDialogs.runOnMainThread(ContentStackAttach(backPressedDispatcher))
        if (lifecycleState.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            backPressedDispatcher.onResume(this)
        }
    }

    override fun onBackPressed() {
        // The stack gets the first chance at a back press. The dialog closes only when the stack
        // does not consume it.
        if (!backPressedDispatcher.consumeBackPress()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        LoungeDialogs.runOnMainThread {
            LoungeDialogs.callbackListener?.onSdkDidLoaded()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (lifecycleState.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            backPressedDispatcher.onPause(this)
        }
        // The top page is told it is hidden, because detaching the dialog's window does not pause
        // each page on its own.
        backPressedDispatcher.peek()?.view?.onHide()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            onResume(this)
        }
    }

    override fun show() {
        // Window attributes must be set before super.show(), so that they apply when the window is
        // added. This step is skipped when no owning activity can be found.
        if (window != null) {
            window?.let { window ->
                if (getActivity() != null) {
                    getActivity()?.let { ownerActivity ->
                        val otherWindow = ownerActivity.window
                        val newWindowAttrs = window.getAttributes()
                        newWindowAttrs.flags =
                            otherWindow.attributes.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_DIM_BEHIND
                        newWindowAttrs.dimAmount = getDimAmount()
                        newWindowAttrs.windowAnimations = R.style.CustomDialog_Animation
                        window.setAttributes(newWindowAttrs)
                        if (DeviceChecks.needsNavBarColor()) {
                            window.setNavigationBarColor(Color.TRANSPARENT)
                        }
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val systemUiVisibility =
                            otherWindow.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Added as not focusable, with the flag cleared again just after
                        // super.show(). The window is therefore shown without focus and then made
                        // focusable.
                        window.setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        )
                        window.getDecorView().systemUiVisibility = systemUiVisibility
                    }
                }
            }
        }
        super.show()
        if (window != null) {
            window?.let { win -> win.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) }
        }
    }

    /**
     * Unwraps at most one wrapper level. It returns the context itself if that is an Activity, its
     * direct base context if that is one, and null otherwise.
     */
    fun getActivity(): Activity? {
        var context = context

        if (context is ContextThemeWrapper) {
            val activity = context.baseContext
            if (activity is Activity) {
                return activity
            }
        }

        if (context is ContextWrapper) {
            val activity = context.baseContext
            if (activity is Activity) {
                return activity
            }
        }

        if (context is Activity)
            return context
        return null
    }

}
