/*
 * Shows popup content in a full-screen immersive activity that picks its first page from the
 * launch intent and keeps its pages in a ContentStack. onCreate registers the activity with
 * LoungeDialogs, builds the stack on the activity's own LifecycleRegistry, inflates the frame and
 * pushes a banner or web page transaction. Host callbacks then wrap each page view in a
 * PopupContainer under the root view. Stack pushes and pops and web page starts and finishes all
 * refresh the back button and indicator. Back presses go to the stack first and finish the
 * activity only when the stack declines them.
 */
package app.popup.view

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.lounge.ui.LoungeDialogs
import app.sdk.lib.internal.core.popup.web.ContainerLayout
import app.feed.list.PopupEventListener
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.ui.custom.IndicatorView
import java.lang.ref.WeakReference

class PopupActivity : Activity(), ViewHostListener, ContentStack.StackListener, PopupEventListener, LifecycleOwner {

    /**
     * Drives the lifecycle handed to the ContentStack and returned by getLifecycle; it only moves
     * when the activity callbacks below forward events to it, each after calling super.
     */
    private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

    lateinit var viewStackManager: ContentStack

    lateinit var rootView: ViewGroup
    /**
     * Set by onHostAttached and removed from the root by onHostCleared; null until the first
     * attach.
     */
    private var contentContainer: ViewGroup? = null
    lateinit var contentView: FrameLayout
    lateinit var backButton: ImageView
    lateinit var closeButton: ImageView
    lateinit var indicator: IndicatorView

    override fun onHostAttached(activity: Activity, view: View?) {
        // Each attach wraps the page view in a new PopupContainer, then adds that container to the
        // root with the same shared layout params.
        contentContainer = ContainerLayout.PopupContainer(this).apply {
            addView(view, ContainerLayout.layoutParams)
        }
        rootView.addView(contentContainer, ContainerLayout.layoutParams)
    }

    override fun onHostCleared() {
        contentContainer?.removeAllViews()
        rootView.removeView(contentContainer)
    }

    private fun updateButtonVisibility() {
        // Acts only when the stack has a top entry with content; otherwise both controls keep
        // their current visibility. The back button follows canGoBack and the indicator follows
        // the top content's showsIndicator.
        viewStackManager.peek()?.content?.run {
            backButton.visibility = when {
                viewStackManager.canGoBack() -> View.VISIBLE
                else -> View.GONE
            }
            indicator.visibility = when {
                this.showsIndicator() -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    fun setKeyboardArea(view: View?) {}

    fun fullScreenImmersive(view: View) {
        // The flags are applied on API 19 and above only; older devices keep the decor view
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Re-applies the immersive flags on every focus change, whether focus is gained or lost.
        fullScreenImmersive(window.decorView)
        super.onWindowFocusChanged(hasFocus)
    }

    private fun bindViews() {
        // Immersive flags are set on the decor view before the layout is inflated, here without
        // the API check that fullScreenImmersive makes.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        setContentView(R.layout.nng_popup_frame)
        rootView = findViewById(R.id.root)
        contentView = findViewById(R.id.content_view)
        backButton = findViewById(R.id.back_btn)
        closeButton = findViewById(R.id.close_btn)
        indicator = findViewById(R.id.indicator)
        // 뒤로/닫기 버튼 탭 시 동작 지정
        backButton.setOnClickListener { onBackPressed() }
        closeButton.setOnClickListener { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Publishes this activity to LoungeDialogs as both the current activity and a weakly held
        // observer; onDestroy clears both.
        LoungeDialogs.apply {
            currentActivity = this@PopupActivity
            observerRef = WeakReference(this@PopupActivity)
        }
        // The stack and its listener must exist before the initial push below and before the back
        // button can route presses to it.
        viewStackManager = ContentStack(lifecycleRegistry).apply { addListener(this@PopupActivity) }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        bindViews()

        val url = intent.getStringExtra("URL")
        // TYPE must equal a lower-case enum name, e.g. "webview" selects WEBVIEW; "WebView", a
        // missing extra or any other text becomes UNKNOWN and nothing is pushed.
        val type = intent.getStringExtra("TYPE")
        (enumValues<ContentType>().find { it.name.lowercase() == type } ?: ContentType.UNKNOWN)
            .run {
                when (this@run) {
                    // Banner pages are pushed with a null URL, while web pages carry the URL
                    // extra, which may itself be null.
                    ContentType.BANNER -> viewStackManager.push(AddPageTransaction(BannerContentFactory(this@PopupActivity), this@PopupActivity, null))
                    ContentType.WEBVIEW -> viewStackManager.push(AddPageTransaction(WebViewContentFactory(this@PopupActivity), this@PopupActivity, url))
                    else -> {}
                }
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the shared LoungeDialogs state, including the inProgress flag that onStart
        // raised.
        LoungeDialogs.apply {
            currentActivity = null
            observerRef = null
            inProgress = false
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    override fun onStart() {
        super.onStart()
        // Marks a popup as in progress each time the activity starts; only onDestroy clears it, so
        // it stays true while the activity is stopped.
        LoungeDialogs.inProgress = true
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    /**
     * Lifecycle 상속
     */
    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    /**
     * Back 버튼, ViewStackManager 가 처리하지 않을 경우 기본 동작 수행 (close Activity)
     */
    override fun onBackPressed() {
        when {
            !viewStackManager.consumeBackPress() -> super.onBackPressed()
            else -> {}
        }
    }

    /**
     * StackListener 의 이벤트 핸들러
     * ViewStackManager 스택 변경에 따른 UI 변경
     */
    override fun onRecordPushed(stackRecord: ContentEntry, index: Int) {
        updateButtonVisibility()
    }

    override fun onRecordPopped(stackRecord: ContentEntry, index: Int) {
        updateButtonVisibility()
    }

    /**
     * PopupEventListener 의 이벤트 핸들러
     * webview 관련 로드 이벤트 시 UI 변경
     */
    override fun onPageStarted(webView: WebView, url: String?) {
        updateButtonVisibility()
    }

    override fun onPageProgress(view: WebView, progress: Int, isComplete: Boolean) {}

    override fun onPageFinished(webView: WebView, url: String?) {
        updateButtonVisibility()
    }
}
