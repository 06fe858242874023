/*
 * Backs a RecyclerView with a list of SimpleFeed, choosing the blocked layout or the normal layout
 * for each item. Each item is bound with a flag that marks the final row, and binding that final
 * row also calls the end-reached listener to ask for more items.
 */
package app.feed.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.api.entity.community.SimpleFeed

class FeedListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var loadMoreListener: OnEndReachedListener? = null
    /**
     * Callers change this list directly; the adapter does not notify itself of changes.
     */
    var feeds = ArrayList<SimpleFeed>()

    override fun getItemCount(): Int {
        return feeds.size
    }

    /**
     * Blocked items get type -1 so they are inflated with the block layout and
     * BlockFeedViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        if (feeds[position].isBlocked) {
            return VIEW_TYPE_BLOCK
        } else {
            return VIEW_TYPE_FEED
        }
    }

    fun createFeedViewHolder(parent: ViewGroup, viewType: Int) : FeedViewHolder {
        val feedViewHolder : FeedViewHolder
        if (viewType == VIEW_TYPE_BLOCK) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.nng_frag_feed_list_block_item, null, false) as ViewGroup
            feedViewHolder = BlockFeedViewHolder(parent.context, itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.nng_frag_feed_list_item, null, false) as ViewGroup
            feedViewHolder = FeedItemViewHolder(parent.context, itemView)
        }

        return feedViewHolder
    }

    /**
     * Every holder created here is a FeedViewHolder, so the cast holds. The size check skips
     * positions beyond the current list.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as FeedViewHolder).apply {
            if (position < feeds.size) {
                bind(feeds[position], position == feeds.size - 1)

                // This fires every time the last row is bound, including rebinds, so the listener
                // may be called repeatedly for the same end.
                if (position == feeds.size - 1) {
                    loadMoreListener?.onEndReached()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createFeedViewHolder(parent, viewType)
    }

    companion object {
        /**
         * Any view type other than -1 falls into the normal feed branch in createFeedViewHolder.
         */
        private val VIEW_TYPE_BLOCK = -1
        private val VIEW_TYPE_FEED = 0
    }

    interface OnEndReachedListener {
        fun onEndReached()
    }

}
