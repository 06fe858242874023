/*
 * A FrameLayout page for the content stack that builds its content when attached to a window and
 * keeps its own attached flag. Attaching restores saved state, creates the view, binds the
 * keyboard resize listener, calls onViewBound and then delivers any data that arrived early.
 * Detaching clears the flag, hides and releases the page and drops its parent and arguments. The
 * flag also drives isAttachedToWindow and measuring, and saved state wraps the framework state in
 * a Bundle.
 */
package app.popup.view

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.config.client.log.Logger
import app.popup.util.KeyboardDetector
import java.lang.ref.WeakReference

abstract class BaseStackView : FrameLayout {
    private val logger: Logger = Logger.create("BaseStackView")
    /**
     * Key under which the framework's own view state is nested in the saved Bundle.
     */
    private val stateKey = "bundle_super"
    var viewPagerCallback: StackPageListener? = null
    /**
     * Set from both save and restore, then passed to restoreState and bindKeyboardDetector on the
     * next attach.
     */
    var savedInstanceState: Bundle? = null
    var parentView: ViewGroup? = null
    var arguments: Bundle? = null
    var keyboardDetector: KeyboardDetector? = null
    // The detector holds its listeners weakly, so this page keeps its own listener alive.
    private var keyboardListener: KeyboardDetector.KeyboardStateListener? = null
    /**
     * Set first thing on attach, so a deferOrDeliver call made during createView delivers at once.
     */
    private var attached: Boolean = false
    /**
     * Holds only the latest early delivery, because a second call before attach overwrites the
     * first.
     */
    private var pendingData: Any? = null

    open fun getAnchorViewUsingByKeyboardDetector(): View? {
        return null
    }

    fun attachViewPagerCallback(viewPagerCallback: StackPageListener) {
        this.viewPagerCallback = viewPagerCallback
    }

    /**
     * Follows the chain of focused children down from this view and returns the first view that
     * holds focus itself. Returns null when the chain ends at a view that has no focus.
     */
    fun getDeepestFocusedChild(): View? {
        var focused: View? = this
        while (focused != null) {
            if (focused.isFocused) {
                return focused
            }
            val child: View? = if (focused is ViewGroup) {
                focused.getFocusedChild()
            } else {
                null
            }
            focused = child
        }

        return null
    }

    abstract fun createView(inflater: LayoutInflater): View?

    open fun getTagName(): String {
        // For example, a hash code of 12345 gives "Stack_12345".
        return "Stack_" + hashCode()
    }

    open fun canClose(): Boolean {
        return false
    }

    /** Whether the host shows its page indicator while this page is on top. */
    open fun showsIndicator(): Boolean = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun show() {
        this.visibility = View.VISIBLE
        onShow()
        viewPagerCallback?.onVisibilityChanged(true)
    }

    open fun onShow() {

    }

    /**
     * @param bundle Saved instance state for views supporting savedInstanceState.
     */
    abstract fun restoreState(bundle: Bundle?)

    /** Resizes the keyboard anchor view to the area above the keyboard while it is open. */
    open fun bindKeyboardDetector(contentView: View, savedInstanceState: Bundle?): Unit {
        // Nothing is bound unless the subclass supplies an anchor and a detector has been set
        // before attach.
        val keyboardAnchor = getAnchorViewUsingByKeyboardDetector()
        if (keyboardAnchor != null && keyboardDetector != null) {
            keyboardDetector!!.listeners.add(WeakReference<KeyboardDetector.KeyboardStateListener>(object : KeyboardDetector.KeyboardStateListener {
                override fun onKeyboardVisibilityChanged(
                    keyboardVisible: Boolean,
                    baseWindowHeight: Int,
                    statusBarVisibleHeight: Int,
                    navBarHeight: Int,
                    adjustTop: Int
                ) {
                    val location =   IntArray(2)
                    keyboardAnchor.getLocationInWindow(location)
                    logger.log("KeyboardDetector isOpen=$keyboardVisible wHeight=$baseWindowHeight sHieght=$statusBarVisibleHeight nHeight=$navBarHeight aTop=$adjustTop")
                    keyboardAnchor.layoutParams.apply {
                        // While the keyboard is open the anchor runs from its top down to
                        // baseWindowHeight, for example 2000 - 300 = 1700. When the keyboard is
                        // closed it fills its parent again.
                        height = if (keyboardVisible) baseWindowHeight - location[1] else LayoutParams.MATCH_PARENT
                    }
                    keyboardAnchor.requestLayout()
                }
            }.also { keyboardListener = it }))
        }
    }


    /** Called on attach to window. */
    open fun onViewBound() {
        // no op
    }

    open fun onViewReady() {
        // no op
    }

    /**
     * By default only a ReadyListener reacts, and the value itself is not passed on.
     */
    open fun deliverToTarget(target: Any?) {
        // notifies targets that listen for delivery
        if (target is ReadyListener) {
            target.onReady()
        }
    }

    /**
     * Data that arrives before attach waits until the next onAttachedToWindow, which delivers it
     * after the view is built.
     */
    fun deferOrDeliver(data: Any?) {
        if (attached) {
            deliverToTarget(data)
        } else {
            pendingData = data
        }
    }

    open fun onHide() {

    }

    open fun onRelease() {

    }

    /** Notified when it is delivered through [deferOrDeliver]. */
    interface ReadyListener {
        fun onReady()
    }

    override fun dispatchWindowFocusChanged(hasFocus: Boolean) {
        super.dispatchWindowFocusChanged(hasFocus)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // State is restored before createView, so the new view can use it.
        restoreState(savedInstanceState)
        val inflater = LayoutInflater.from(getContext())
        val view: View? = createView(inflater)
        // Keyboard binding and onViewBound run only when createView returns a view.
        if (view !== null) {
            bindKeyboardDetector(view, savedInstanceState)
            onViewBound()
        }
        // A null payload is never delivered, whether it arrived early or not.
        if (pendingData !== null) {
            deliverToTarget(pendingData)
            pendingData = null
        }
    }

    fun createMatchParentLayoutParams(): LayoutParams {
        return LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Reports the attach state tracked in onAttachedToWindow and onDetachedFromWindow.
     */
    override fun isAttachedToWindow(): Boolean {
        return attached
    }

    override fun onDetachedFromWindow() {
        // Cleared before onHide and onRelease run, so those hooks already see the page as
        // detached.
        attached = false
        onHide()
        onRelease()
        parentView = null
        arguments = null
        super.onDetachedFromWindow()
    }

    override fun onMeasure(width: Int, height: Int) {
        // Measurement is skipped while the view is detached, and it then takes no room.
        if (isAttachedToWindow) {
            super.onMeasure(width, height)
        } else {
            setMeasuredDimension(0, 0)
        }
    }

    /**
     * Unwraps the Bundle made by onSaveInstanceState. A Bundle without the nested entry, or a
     * state that is not a Bundle, goes to the superclass unchanged.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            savedInstanceState = state
            val viewState = state.getParcelable<Parcelable>(stateKey)
            if (viewState != null) {
                super.onRestoreInstanceState(viewState)
            } else {
                super.onRestoreInstanceState(state)
            }
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        // Also kept locally, so a reattach without a restore pass still gets the latest state.
        savedInstanceState = bundle
        bundle.putParcelable(stateKey, super.onSaveInstanceState())
        return bundle
    }

    interface StackPageListener {
        fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
        fun onPageSelected(position: Int)
        fun onPageScrollStateChanged(state: Int)
        fun onPageChanged(prev: Int, current: Int)
        fun onVisibilityChanged(visible: Boolean)
    }
}
