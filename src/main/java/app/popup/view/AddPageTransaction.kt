/*
 * Builds one stack page when a ContentStack transaction runs: the factory creates the view inside
 * the host's content container, non-null data is handed to the page, listeners are wired, and the
 * page is recorded as an entry and a tag.
 */
package app.popup.view

import android.widget.FrameLayout
import com.navercorp.nng.android.sdk.ui.WebViewFragment

class AddPageTransaction(private val viewFactory: (hostContainer: FrameLayout) -> BaseStackView, private val host: PopupActivity, private val data: Any?) : (ContentStack.Transaction) -> Unit {

    override fun invoke(transaction: ContentStack.Transaction) {
        val view = viewFactory(host.contentView)
        data?.run {
            view.deferOrDeliver(data)

        }
        if (view is WebViewFragment) {
            view.setPageFinishedListener(host)
        }
        view.attachViewPagerCallback(host.indicator)
        transaction.entries.add(ContentEntry(view, host.contentView, transaction))
        // The tag is the page's getTagName(), by default "Stack_" plus its hash code.
        transaction.addTag(view.getTagName())
    }
}
