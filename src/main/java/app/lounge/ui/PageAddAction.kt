package app.lounge.ui

import android.view.ViewGroup
import app.popup.view.BaseStackView
import app.popup.view.ContentEntry
import app.popup.view.ContentStack
import app.popup.view.PopupDialog
import com.navercorp.nng.android.sdk.ui.WebViewFragment

/**
 * This runs the same page setup as commitDialog, as a reusable transaction action.
 */
class PageAddAction(
    private val pageItem: BaseStackView,
    private val loungeId: Any?,
    private val parent: PopupDialog
) : (ContentStack.Transaction) -> Unit {

    override fun invoke(transaction: ContentStack.Transaction) {
        // deferOrDeliver is skipped for a null loungeId. The page is added before addTag
        // runs.
        if (loungeId != null) {
            pageItem.deferOrDeliver(loungeId)
        }
        if (pageItem is WebViewFragment) {
            pageItem.setPageFinishedListener(parent)
        }
        pageItem.keyboardDetector = parent.keyboardDetector
        pageItem.attachViewPagerCallback(parent.indicator)
        val group = parent.contentView as ViewGroup
        transaction.entries.add(ContentEntry(pageItem, group, transaction))
        transaction.addTag(pageItem.getTagName())
    }
}
