/*
 * Fills one feed row from a SimpleFeed: the nickname, counts, title, a relative creation time and
 * an optional thumbnail with video and attachment-count badges. The constructor looks up every
 * view once and installs a single click listener. bind stores the feed id in the root view's tag,
 * and the listener reads it back to open that feed through FeedActionRunner and then log an
 * analytics click. The tag is the only link between binding and clicking, so bind must clear or
 * reset it for every row it shows.
 */
package app.feed.list

import android.app.Activity
import android.content.Context
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.dialog.DialogUtils
import nng.core.LoungeInfo
import app.lounge.ui.FeedActionRunner
import app.lounge.ui.LoungeDialogs
import app.lounge.ui.OpenUrlAction
import app.tracking.Analytics
import app.tracking.ClickEvent
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.api.entity.community.SimpleFeed
import nng.api.facade.BoardApi
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

class FeedItemViewHolder(context: Context, itemView: ViewGroup) : FeedViewHolder(itemView) {

    lateinit var context: Context
    lateinit var rootView: ViewGroup
    lateinit var title: TextView
    lateinit var nick: TextView
    lateinit var createdAt: TextView
    lateinit var buffCount: TextView
    lateinit var commentCount: TextView
    lateinit var thumbImage: ImageView
    lateinit var thumbOutline: View
    lateinit var attachCount: TextView
    lateinit var attachVideo: View
    lateinit var bottomLine: View

    init {
        this.context = context
        rootView = itemView
        title = rootView.findViewById(R.id.nng_title_text)
        nick = rootView.findViewById(R.id.nng_nick_name)
        createdAt = rootView.findViewById(R.id.nng_create_at)
        buffCount = rootView.findViewById(R.id.nng_buff_count)
        commentCount = rootView.findViewById(R.id.nng_comment_count)
        thumbImage = rootView.findViewById(R.id.nng_image_thumb)
        thumbOutline = rootView.findViewById(R.id.nng_thumb_outline)
        attachCount = rootView.findViewById(R.id.nng_attach_count)
        attachVideo = rootView.findViewById(R.id.nng_attach_video)
        bottomLine = rootView.findViewById(R.id.nng_item_line_bottom)

        // The listener is set once per holder and reads the id from the tag at click time, so a
        // recycled holder opens whichever feed it is currently bound to.
        rootView.setOnClickListener { view ->
            // A row bound without content has no feed to open.
            val feedId = view.tag as Long? ?: return@setOnClickListener
            (context as? Activity)?.let { activity ->
                LoungeDialogs.currentActivity = activity
                // shared holder for the board api, handed to both actions
                val boardApi = Ref.ObjectRef<BoardApi>()
                // A new BoardApi is created on each click, and the same reference is shared by the
                // runner and the URL action.
                boardApi.element = BoardApi()
                FeedActionRunner(boardApi, feedId, activity, OpenUrlAction(boardApi, activity, feedId, false)).invoke()
            }

            // The click is logged even when the context is not an Activity; only a missing feed id
            // skips it.
            Analytics.sendClickEvent(ClickEvent.ARTICLE_LIST_DETAIL, HashMap<String, Any>().also {
                it.put("lounge_id", LoungeInfo.instance.loungeId)
                it.put("feed_id", feedId)
            })
        }
    }

    /**
     * A null feed changes nothing except the cleared tag, so the views keep the text of the
     * previous item bound to this holder.
     */
    override fun bind(feed: SimpleFeed?, isLast: Boolean) {
        // Cleared first so a recycled row cannot carry the previous item's feed id; it is set
        // again only when content is present.
        rootView.tag = null
        feed?.apply {
            nick.text = Html.fromHtml(user?.nickname ?: "")
            buffCount.text = (content?.buff).toString()
            commentCount.text = (content?.commentCount).toString()
            // The last row hides its divider.
            bottomLine.visibility = if (isLast) View.GONE else View.VISIBLE

            val feedItem = content
            feedItem?.apply {
                // Stored as Long for the click listener, which casts the tag back to Long.
                rootView.tag = feedId.toLong()
                this@FeedItemViewHolder.title.text = Html.fromHtml(feedItem.title)
                val date : Date? = createdDate?.let {
                    // The text must match the 14-digit pattern. parse runs outside the try below,
                    // so a mismatch throws out of bind.
                    SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(it)
                }

                val stringBuffer = StringBuffer()
                date?.let {
                    try {
                        val currentTime : Long = Calendar.getInstance().timeInMillis
                        // Elapsed time in whole seconds, for example 150000 ms becomes 150.
                        val intervalTime : Long = (currentTime - date.time) / 1000
                        // The ranges overlap, so the first match wins. For example, 45 gives the
                        // fixed "just now" word, 150 gives 150/60 = 2 minutes, 3600 still counts
                        // as 60 minutes, and 7200 gives 2 hours. A negative interval, meaning a
                        // date in the future, matches no range and falls to the full-year form.
                        val diffTime = when {
                            intervalTime in 0..60 -> "방금"
                            intervalTime in 0..3600 -> "${(intervalTime / 60).toInt()}분 전"
                            intervalTime in 0..86400 -> "${(intervalTime / 3600).toInt()}시간 전"
                            // Anything up to 365 days old shows only month and day; older dates
                            // add the year.
                            intervalTime in 0..31536000 -> SimpleDateFormat("MM.dd").format(date)
                            else -> SimpleDateFormat("yyyy.MM.dd").format(date)
                        }
                        stringBuffer.append(diffTime)
                    } catch (e : Exception) {

                    }
                }

                // The text is empty when there is no date or when formatting failed.
                createdAt.text = stringBuffer.toString()

                // The thumbnail, outline, video badge and count badge are each set in both
                // branches, so a recycled row never keeps another item's badges.
                if (representContent != null) {
                    if (representContent.imageUrl.isNullOrEmpty()) {
                        thumbImage.visibility = View.GONE
                        thumbOutline.visibility = View.GONE
                    } else {
                        thumbImage.visibility = View.VISIBLE
                        thumbOutline.visibility = View.VISIBLE
                        // The image is loaded against the current activity, or this row's own
                        // activity when none is current.
                        DialogUtils.loadImage(LoungeDialogs.currentActivity ?: context as Activity, feed.content!!.representContent?.imageUrl, thumbImage, false)
                    }
                    // only the second content type (video) shows the video badge
                    when(representContent.type.ordinal) {
                        0 -> {
                            attachVideo.visibility = View.GONE
                        }
                        1 -> {
                            attachVideo.visibility = View.VISIBLE
                        }
                        else -> {
                            attachVideo.visibility = View.GONE
                        }
                    }

                    // The count badge appears only for several attachments. For example, a count
                    // of 3 shows "3", while a count of 1 or 0 hides it.
                    if (representContent.count > 1) {
                        attachCount.text =  representContent.count.toString()
                        attachCount.visibility = View.VISIBLE
                    } else {
                        attachCount.visibility = View.GONE
                    }
                } else {
                    // Without represent content, all four thumbnail-related views are hidden
                    // together.
                    thumbImage.visibility = View.GONE
                    attachCount.visibility = View.GONE
                    attachVideo.visibility = View.GONE
                    thumbOutline.visibility = View.GONE
                }

            }
        }

    }
}
