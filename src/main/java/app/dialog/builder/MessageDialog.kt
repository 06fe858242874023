/*
 * A message dialog with a title, content text and up to three buttons. bindViews looks the views
 * up by id into lateinit fields. setButtons then labels each button, or hides it when its text is
 * null or empty, and a shown button runs its listener and then dismisses the dialog. bindViews
 * must run after the content view is set and before setButtons, or the lateinit fields are read
 * while unset.
 */
package app.dialog.builder

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.navercorp.nng.android.sdk.R

public class MessageDialog(context: Context) :
    FullscreenDialog(context),
    DialogInterface.OnDismissListener {
    lateinit var titleView: TextView

    lateinit var contentView: TextView

    lateinit var buttonContainer: LinearLayout

    lateinit var negativeButton: TextView

    lateinit var neutralButton: TextView

    lateinit var positiveButton: TextView

    /**
     * Returns true for both null and "".
     */
    fun isEmpty(s: String?): Boolean {
        return s == null || s.isEmpty()
    }

    fun setButtons(
        negativeText: String?,
        listenerNegative: DialogInterface.OnClickListener?,
        neutralText: String?,
        listenerNeutral: DialogInterface.OnClickListener?,
        positiveText: String?,
        listenerPositive: DialogInterface.OnClickListener?
    ) {

        // Buttons are only ever hidden here, never made visible again, so a button that has text
        // keeps whatever visibility the layout gives it.
        if (!isEmpty(negativeText)) {
            with(negativeButton) {
                text = negativeText
                setOnClickListener { handleNegativeClick(listenerNegative, this@MessageDialog) }
            }
        } else {
            negativeButton.visibility = View.GONE
        }

        // 중립 버튼은 항상 숨김
        if (!isEmpty(null)) {
            with(neutralButton) {
                setText(null)
                setOnClickListener { handleNeutralClick(null, this@MessageDialog) }
            }
        } else {
            neutralButton.visibility = View.GONE
        }
        if (!isEmpty(positiveText)) {
            with(positiveButton) {
                text = positiveText
                setOnClickListener { handlePositiveClick(listenerPositive, this@MessageDialog) }
            }
        } else {
            positiveButton.visibility = View.GONE
        }
    }

    fun bindViews() {
        // The non-null assertions make a missing id fail here with an exception, rather than later
        // at first use.
        titleView = findViewById(R.id.titleView)!!
        contentView = findViewById(R.id.contentView)!!
        buttonContainer = findViewById(R.id.buttonContainer)!!
        negativeButton = findViewById(R.id.buttonDefaultNegative)!!
        neutralButton = findViewById(R.id.buttonDefaultNeutral)!!
        positiveButton = findViewById(R.id.buttonDefaultPositive)!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface?) {

    }

    companion object {
        /**
         * Each handler calls the listener, if there is one, with the dialog and 0 as the which
         * value, and only then dismisses, so the listener runs while the dialog is still showing.
         */
        private fun handleNegativeClick(
            listener: DialogInterface.OnClickListener?,
            dialog: MessageDialog
        ) {
            listener?.onClick(dialog, 0)
            dialog.dismiss()
        }

        private fun handleNeutralClick(
            listener: DialogInterface.OnClickListener?,
            dialog: MessageDialog
        ) {
            listener?.onClick(dialog, 0)
            dialog.dismiss()
        }

        private fun handlePositiveClick(
            listener: DialogInterface.OnClickListener?,
            dialog: MessageDialog
        ) {
            listener?.onClick(dialog, 0)
            dialog.dismiss()
        }
    }
}
