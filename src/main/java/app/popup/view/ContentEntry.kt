package app.popup.view

import android.view.ViewGroup

/**
 * One page of a ContentStack: the page view, the container it is shown in and the transaction
 * that added it.
 */
class ContentEntry(val view: BaseStackView, val container: ViewGroup, val transaction: ContentStack.Transaction) {
    val content: BaseStackView
        get() = view
}
