/*
 * Base for dialogs that hold a view model and a DialogPresenter. It runs on BaseDialog with its
 * own HostFragment lifecycle and a translucent theme, and onCreate calls setupContent after the
 * base setup.
 */
package app.dialog.builder

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import app.popup.view.BaseDialog
import app.popup.view.ContentEntry
import app.popup.view.HostFragment
import com.navercorp.nng.android.sdk.R

abstract class PresentedDialog<VM : Any, P : DialogPresenter>(context: Context) :
    BaseDialog(context, HostFragment().lifecycle, R.style.Theme_NNG_Android_Translucent) {
    lateinit var viewModel: VM
    lateinit var presenter: P

    abstract fun setupContent(savedInstanceState: Bundle?)

    override fun onRecordPushed(stackRecord: ContentEntry, index: Int) {
    }

    override fun onRecordPopped(stackRecord: ContentEntry, index: Int) {
    }

    override fun show() {
        super.show()
    }

    /**
     * presenter must be assigned before any dismiss, including one triggered by a touch, since it
     * is notified first.
     */
    override fun dismiss() {
        presenter.onDismissRequested(this)
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupContent(savedInstanceState)
    }


    /**
     * Any touch that no view consumes dismisses the dialog when the finger lifts, and returning
     * false leaves the event unhandled.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            dismiss()
        }
        return false
    }

}
