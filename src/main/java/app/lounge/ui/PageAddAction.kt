/*
 * Adds one page as a function applied to a ContentStack.Transaction. It connects the page to the
 * parent PopupDialog's keyboard detector and indicator, then records it in the transaction's
 * entries and tags.
 */
package app.lounge.ui

import app.popup.view.BaseStackView
import app.popup.view.ContentEntry
import app.popup.view.ContentStack
import app.popup.view.PopupDialog
import com.navercorp.nng.android.sdk.ui.WebViewFragment

class PageAddAction(
    private val pageItem: BaseStackView,
    private val data: Any?,
    private val parent: PopupDialog
) : (ContentStack.Transaction) -> Unit {

    /**
     * These are the same steps as the push block in commitDialog; existing entries are kept.
     */
    override fun invoke(transaction: ContentStack.Transaction) {
        // deferOrDeliver is skipped for null data. The page is added before addTag
        // runs.
        if (data != null) {
            pageItem.deferOrDeliver(data)
        }
        if (pageItem is WebViewFragment) {
            pageItem.setPageFinishedListener(parent)
        }
        pageItem.keyboardDetector = parent.keyboardDetector
        pageItem.attachViewPagerCallback(parent.indicator)
        val group = parent.contentView
        transaction.entries.add(ContentEntry(pageItem, group, transaction))
        transaction.addTag(pageItem.getTagName())
    }
}
