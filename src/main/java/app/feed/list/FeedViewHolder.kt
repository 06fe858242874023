/*
 * Base for feed row holders; its bind does nothing, and subclasses override it to fill in their
 * views.
 */
package app.feed.list

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.navercorp.nng.android.sdk.api.entity.community.SimpleFeed

open class FeedViewHolder(itemView: ViewGroup) : RecyclerView.ViewHolder(itemView) {
    open fun bind(feed: SimpleFeed?, isLast: Boolean) {

    }
}
