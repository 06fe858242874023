/*
 * Holder for blocked feed rows; it keeps FeedViewHolder's empty bind.
 */
package app.feed.list

import android.content.Context
import android.view.ViewGroup

class BlockFeedViewHolder(context: Context, itemView: ViewGroup) : FeedViewHolder(itemView) {
}
