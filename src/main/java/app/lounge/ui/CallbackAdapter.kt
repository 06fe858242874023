/*
 * Each onReady call runs the wrapped callback once, with no arguments.
 */
package app.lounge.ui

import app.popup.view.BaseStackView

/**
 * ReadyListener를 callback화
 */
class CallbackAdapter(private val callback : () -> Unit) : BaseStackView.ReadyListener {
    override fun onReady() {
        callback()
    }
}
