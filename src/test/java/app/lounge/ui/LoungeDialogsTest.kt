/*
 * Exercises LoungeDialogs inside a Robolectric activity. The lounge dialog keeps a stack of page
 * views in its contentView: back pops them, and the last pop dismisses the dialog, removes the
 * host fragment and fires the loaded and unloaded callbacks. Other tests check that showMessage
 * depends on the current user's restriction, and that the popup actions push, replace or reshow
 * pages. The helpers read the current dialog's pages and each web page's last loaded URL.
 */
package app.lounge.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.popup.PopupView
import app.popup.builder.PopupBuilder
import app.popup.view.BaseStackView
import app.ui.UiTest
import app.ui.UiTest.idle
import com.navercorp.nng.android.sdk.NNGCallbackListener
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.api.entity.community.RestrictStatus
import com.navercorp.nng.android.sdk.api.entity.community.SimpleUser
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import com.nhn.android.naverlogin.OAuthLogin
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoungeDialogsTest {
    private lateinit var activity: Activity
    /**
     * Records callback names in arrival order, so the test can check that loaded comes before
     * unloaded and each comes once.
     */
    private val heard = ArrayList<String>()

    @Before
    fun setUp() {
        activity = UiTest.setUp()
        LoungeDialogs.callbackListener = object : NNGCallbackListener {
            override fun onSdkDidLoaded() { heard.add("loaded") }
            override fun onSdkDidUnloaded() { heard.add("unloaded") }
        }
    }

    private fun dialog() = LoungeDialogs.currentDialog!!
    /**
     * Casts every child of the dialog's contentView to BaseStackView, bottom of the stack first.
     */
    private fun pages() = dialog().contentView.let { c -> (0 until c.childCount).map { c.getChildAt(it) as BaseStackView } }
    /**
     * Valid only while every page is a WebViewFragment, since each one is cast.
     */
    private fun urls() = pages().map { shadowOf((it as WebViewFragment).webView).lastLoadedUrl }
    private fun hostFragment() = activity.fragmentManager.findFragmentByTag("LIFECYCLE_FRAGMENT_TAG")
    private fun visible(id: Int) = dialog().findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun loungeDialogKeepsAPageStack() {
        // false pushes a normal page; true, used further down, replaces the stack with a video.
        LoungeDialogs.showLoungeDialog(activity, "https://a", false)
        idle()
        val dialog = dialog()
        assertNotNull(hostFragment())
        LoungeDialogs.showLoungeDialog(activity, "https://b", false)
        idle()
        assertEquals(listOf("https://a", "https://b"), urls())
        assertTrue(visible(R.id.back_btn))
        // After a collection, an open keyboard still shrinks the pages' web views.
        System.gc()
        dialog.keyboardDetector.listeners.forEach { it.get()!!.onKeyboardVisibilityChanged(true, 900, 0, 0, 0) }
        for (web in pages().map { (it as WebViewFragment).webView!! }) {
            val at = IntArray(2).also { web.getLocationInWindow(it) }
            assertEquals(900 - at[1], web.layoutParams.height)
        }
        // A page start reaches the popup, whose back button follows the stack.
        dialog.backButton.visibility = View.GONE
        val top = (pages().last() as WebViewFragment).webView!!
        shadowOf(top).webViewClient.onPageStarted(top, "https://b", null)
        assertTrue(visible(R.id.back_btn))
        dialog.onBackPressed()
        idle()
        assertEquals(listOf("https://a"), urls())
        // With one page left, the back button is hidden.
        assertFalse(visible(R.id.back_btn))
        dialog.onBackPressed()
        idle()
        assertNull(LoungeDialogs.currentDialog)
        assertNull(hostFragment())
        // The second back with one page dismisses the dialog, removes the host fragment, and gives
        // exactly one loaded and one unloaded.
        assertEquals(listOf("loaded", "unloaded"), heard)

        // A video replaces the pages.
        LoungeDialogs.showLoungeDialog(activity, "https://a", false)
        idle()
        LoungeDialogs.showLoungeDialog(activity, "https://v", true)
        idle()
        assertEquals(listOf("https://v"), urls())
        // The close button dismisses the whole dialog, not just the top page.
        dialog().findViewById<View>(R.id.close_btn).performClick()
        idle()
        assertNull(LoungeDialogs.currentDialog)

        // With one page left, the popup's own dismiss also closes its keyboard detector.
        LoungeDialogs.showLoungeDialog(activity, "https://a", false)
        idle()
        dialog().run { popOrDismiss(); assertFalse(keyboardDetector.isShowing) }
    }

    @Test
    fun showMessageChecksTheMember() {
        // OAuthLogin is initialized and given tokens before showMessage is called.
        OAuthLogin.getInstance().init(activity, "id", "secret", "nng")
        OAuthLogin.getInstance().issueTokens(activity)
        LoungeDialogs.showMessage(activity, 7, "T", "B", null)
        idle()
        val page = pages().single() as PopupBuilder
        // The message page keeps the request code, title and body it was given.
        assertEquals(listOf(7, "T", "B"), listOf(page.requestCode, page.titleView.text.toString(), page.bodyView.text.toString()))
        dialog().dismiss()
        idle()

        // A user restricted until 2030-01-02 gets the restriction dialog instead of the lounge
        // dialog. Only the date part of the end time is shown.
        LoungeDialogs.currentUser = SimpleUser("n", RestrictStatus(true, "2030-01-02T00:00:00"))
        LoungeDialogs.showMessage(activity, 7, "T", "B", null)
        idle()
        assertNull(LoungeDialogs.currentDialog)
        val restricted = ShadowDialog.getLatestDialog()
        assertTrue(restricted.findViewById<TextView>(R.id.titleView).text.startsWith("현재 활동제한 상태입니다."))
        assertEquals("2030-01-02 해제 예정", restricted.findViewById<TextView>(R.id.contentView).text.toString())
    }

    @Test
    fun popupActions() {
        // Each action is constructed and then invoked; the trailing () runs it.
        ShowPopupAction(activity, 5)()
        idle()
        assertEquals(5, (pages().single() as PopupView).requestCode)
        var ready = false
        // The given fragment is pushed on top, and the ready callback has run once the looper
        // idles.
        val web = WebViewFragment(activity).also { ShowWebViewAction(it) { ready = true }() }
        idle()
        assertSame(web, pages().last())
        assertTrue(ready)

        // Logged in replaces the pages with the banner page; otherwise it is pushed.
        PopupToggleAction(false, activity)()
        idle()
        // Two pages plus the pushed banner page makes 3, and the banner page's indicator is
        // visible.
        assertEquals(3, pages().size)
        assertTrue(visible(R.id.indicator))
        PopupToggleAction(true, activity)()
        idle()
        // The logged-in toggle drops every page and leaves only the banner page.
        assertEquals(1, pages().size)

        // The dialog is hidden first, so the next assertion shows it was shown again.
        val dialog = dialog().apply { hide() }
        ShowCurrentPopupAction()
        assertTrue(dialog.isShowing)
        // dismissDialog(false) leaves the dialog showing; only true dismisses it.
        LoungeDialogs.dismissDialog(false)
        assertTrue(dialog.isShowing)
        LoungeDialogs.dismissDialog(true)
        assertFalse(dialog.isShowing)
    }
}
