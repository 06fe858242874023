/*
 * A BaseStackView page that fills itself with one ImageView and turns its touches into gestures: a
 * tap opens the current banner, and a horizontal fling moves one page. On first creation it
 * fetches the lounge's banners and flattens every group's items, in order, into items, then shows
 * page 0. A recreated view shows the page it was on instead. showPage is the only place page
 * changes, and it reports each change to viewPagerCallback, which also learns the page count when
 * it is an IndicatorView.
 */
package app.popup

import android.app.Activity
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import app.config.ApiConfig
import app.dialog.DialogUtils
import app.lounge.ui.FeedActionRunner
import app.lounge.ui.OpenUrlAction
import app.lounge.ui.PopupRequest
import app.popup.view.BaseStackView
import app.tracking.Analytics
import app.tracking.ClickEvent
import com.bumptech.glide.Glide
import com.navercorp.nng.android.sdk.api.entity.banner.BannerItem
import com.navercorp.nng.android.sdk.api.entity.banner.BannerResponse
import com.navercorp.nng.android.sdk.ui.custom.IndicatorView
import kotlin.jvm.internal.Ref
import nng.api.ResultListener
import nng.api.facade.BoardApi
import nng.api.service.endpoint.BannerApi
import nng.core.LoungeInfo
import service.factory.ApiClientFactory

/**
 * The banner page: loads the lounge's banners and shows one image per page; a fling turns the
 * page. A tap opens the banner's feed in the popup dialog.
 */
class BannerFragment(val activity: Activity) : BaseStackView(activity) {

    /**
     * Filled only by loadBanners. Empty means not loaded yet, and createView uses that to decide
     * whether to fetch.
     */
    val items = ArrayList<BannerItem>()
    var page = 0
        private set
    lateinit var imageView: ImageView

    private val gestures = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown is what lets the detector go on to report the tap and the
        // fling.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // getOrNull ignores a tap made before banners arrive.
            items.getOrNull(page)?.let { openBanner(it) }
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A negative velocity (a leftward fling) goes to the next page and any other to the
            // previous. showPage drops indices out of range, so flinging right on page 0 stays on
            // 0.
            showPage(if (velocityX < 0) page + 1 else page - 1)
            return true
        }
    })

    override fun showsIndicator(): Boolean = true

    override fun createView(inflater: LayoutInflater): View? {
        removeAllViews()
        imageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The listener returns the detector's answer, which is true from onDown, so the image
            // consumes the whole gesture.
            setOnTouchListener { _, event -> gestures.onTouchEvent(event) }
        }
        addView(imageView, createMatchParentLayoutParams())
        // A recreated view with loaded banners redraws the current page instead of fetching again.
        if (items.isEmpty()) loadBanners() else showPage(page)
        return imageView
    }

    private fun loadBanners() {
        ApiClientFactory.get().createService(BannerApi, ApiConfig.DEFAULT)
            .getBanners(LoungeInfo.instance.loungeId)
            .enqueue(object : ResultListener<BannerResponse>() {
                override fun onResponse(result: BannerResponse) {
                    // Clearing first keeps a repeated load from duplicating items. For example,
                    // groups of 2 and 1 items give pages 0 to 2.
                    items.clear()
                    result.bannerGroups.forEach { items.addAll(it.bannerItems) }
                    (viewPagerCallback as? IndicatorView)?.pageCount = items.size
                    showPage(0)
                }
            }, PopupRequest())
    }

    /** Shows the banner at index, when there is one, and tells the indicator. */
    fun showPage(index: Int) {
        // Also covers an empty list, where no index is valid and nothing changes.
        if (index !in items.indices) return
        val previous = page
        page = index
        // A banner without an image shows none, not the previous banner's picture.
        Glide.clear(imageView)
        imageView.setImageDrawable(null)
        DialogUtils.loadImage(activity, items[index].imageUrl, imageView, true)
        // previous was read before page was overwritten, so the callback gets the old and new
        // index, e.g. 0 then 1.
        viewPagerCallback?.onPageChanged(previous, index)
    }

    /** Logs the tap and opens the banner's feed page. */
    fun openBanner(item: BannerItem) {
        Analytics.sendClickEvent(ClickEvent.HOME_BANNER, mapOf("lounge_id" to LoungeInfo.instance.loungeId, "feed_id" to item.feedId))
        // A fresh empty ref shared by both actions. FeedActionRunner fills it with a BoardApi
        // before OpenUrlAction, which holds the same ref, runs on the main thread.
        val boardApi = Ref.ObjectRef<BoardApi>()
        FeedActionRunner(boardApi, item.feedId, activity, OpenUrlAction(boardApi, activity, item.feedId, false)).invoke()
    }

    override fun restoreState(bundle: Bundle?) {}
}
