package app.popup

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.config.ApiConfig
import app.dialog.DialogUtils
import app.lounge.ui.FeedActionRunner
import app.lounge.ui.OpenUrlAction
import app.lounge.ui.PopupRequest
import app.popup.view.BaseStackView
import app.tracking.Analytics
import app.tracking.ClickEvent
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
 * The banner page: loads the lounge's banners and shows one image per page. A tap opens the
 * banner's feed in the popup dialog.
 */
class BannerFragment(val activity: Activity) : BaseStackView(activity) {

    val items = ArrayList<BannerItem>()
    lateinit var pager: RecyclerView

    override fun showsIndicator(): Boolean = true

    override fun createView(inflater: LayoutInflater): View? {
        removeAllViews()
        pager = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = BannerAdapter()
            PagerSnapHelper().attachToRecyclerView(this)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                    val page = (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                    if (page >= 0) viewPagerCallback?.onPageSelected(page)
                }
            })
        }
        addView(pager, createMatchParentLayoutParams())
        if (items.isEmpty()) loadBanners()
        return pager
    }

    private fun loadBanners() {
        ApiClientFactory.get().createService(BannerApi, ApiConfig.DEFAULT)
            .getBanners(LoungeInfo.instance.loungeId)
            .enqueue(object : ResultListener<BannerResponse>() {
                override fun onResponse(result: BannerResponse) {
                    items.clear()
                    result.bannerGroups.forEach { items.addAll(it.bannerItems) }
                    (viewPagerCallback as? IndicatorView)?.pageCount = items.size
                    viewPagerCallback?.onPageSelected(0)
                    pager.adapter?.notifyDataSetChanged()
                }
            }, PopupRequest())
    }

    /** Logs the tap and opens the banner's feed page. */
    fun openBanner(item: BannerItem) {
        Analytics.sendClickEvent(ClickEvent.HOME_BANNER, mapOf("lounge_id" to LoungeInfo.instance.loungeId, "feed_id" to item.feedId))
        val boardApi = Ref.ObjectRef<BoardApi>()
        FeedActionRunner(boardApi, item.feedId, activity, OpenUrlAction(boardApi, activity, item.feedId, false)).invoke()
    }

    override fun restoreState(bundle: Bundle?) {}

    inner class BannerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val image = ImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            return object : RecyclerView.ViewHolder(image) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val image = holder.itemView as ImageView
            DialogUtils.loadImage(activity, item.imageUrl, image, true)
            image.setOnClickListener { openBanner(item) }
        }
    }
}
