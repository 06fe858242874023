package app.lounge.ui

import android.app.Activity
import android.widget.FrameLayout
import android.widget.TextView
import app.popup.PopupView
import app.popup.builder.PopupBuilder
import app.popup.view.BaseStackView
import app.popup.view.PopupDialog
import app.ui.UiTest
import app.ui.UiTest.idle
import com.navercorp.nng.android.sdk.NNGCallbackListener
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.api.entity.community.RestrictStatus
import com.navercorp.nng.android.sdk.api.entity.community.SimpleUser
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import com.nhn.android.naverlogin.OAuthLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoungeDialogsTest {
    private lateinit var activity: Activity
    private val heard = ArrayList<String>()

    @Before
    fun setUp() {
        activity = UiTest.setUp()
        heard.clear()
        LoungeDialogs.callbackListener = object : NNGCallbackListener {
            override fun onSdkDidLoaded() { heard.add("loaded") }
            override fun onSdkDidUnloaded() { heard.add("unloaded") }
        }
    }

    private fun dialog() = LoungeDialogs.currentDialog!!
    private fun pages(d: PopupDialog = dialog()) = (0 until d.contentView.childCount).map { d.contentView.getChildAt(it) as BaseStackView }
    private fun url(page: BaseStackView) = shadowOf((page as WebViewFragment).webView).lastLoadedUrl
    private fun hostFragment() = activity.fragmentManager.findFragmentByTag("LIFECYCLE_FRAGMENT_TAG")
    private fun visible(id: Int) = dialog().findViewById<android.view.View>(id).visibility == android.view.View.VISIBLE

    @Test
    fun loungeDialogKeepsAPageStack() {
        LoungeDialogs.showLoungeDialog(activity, "https://a", false)
        idle()
        val dialog = dialog()
        assertTrue(dialog.isShowing)
        assertNotNull(hostFragment())
        LoungeDialogs.showLoungeDialog(activity, "https://b", false)
        idle()
        assertEquals(listOf("https://a", "https://b"), pages().map { url(it) })
        assertTrue(visible(R.id.back_btn))
        assertFalse(visible(R.id.indicator))
        dialog.onBackPressed()
        idle()
        assertEquals(listOf("https://a"), pages().map { url(it) })
        assertFalse(visible(R.id.back_btn))
        dialog.onBackPressed()
        idle()
        assertFalse(dialog.isShowing)
        assertNull(LoungeDialogs.currentDialog)
        assertNull(hostFragment())
        assertEquals(listOf("loaded", "unloaded"), heard)

        // A video replaces the pages; close dismisses.
        LoungeDialogs.showLoungeDialog(activity, "https://a", false)
        idle()
        LoungeDialogs.showLoungeDialog(activity, "https://v", true)
        idle()
        assertEquals(listOf("https://v"), pages().map { url(it) })
        dialog().findViewById<android.view.View>(R.id.close_btn).performClick()
        idle()
        assertNull(LoungeDialogs.currentDialog)
    }

    @Test
    fun showMessageChecksTheMember() {
        OAuthLogin.getInstance().init(activity, "id", "secret", "nng")
        OAuthLogin.getInstance().issueTokens(activity)
        LoungeDialogs.showMessage(activity, 7, "T", "B", null)
        idle()
        val page = pages().single() as PopupBuilder
        assertEquals(7, page.requestCode)
        assertEquals("T", page.titleView.text.toString())
        assertEquals("B", page.bodyView.text.toString())
        dialog().dismiss()
        idle()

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
        ShowPopupAction(activity, 5)()
        idle()
        assertEquals(5, (pages().single() as PopupView).requestCode)
        var ready = false
        val web = WebViewFragment(activity)
        ShowWebViewAction(web) { ready = true }()
        idle()
        assertSame(web, pages().last())
        assertTrue(ready)
        assertEquals(2, pages().size)

        // Logged in replaces the pages with the banner page; otherwise it is pushed.
        PopupToggleAction(false, activity)()
        idle()
        assertEquals(3, pages().size)
        assertTrue(visible(R.id.indicator))
        PopupToggleAction(true, activity)()
        idle()
        assertEquals(1, pages().size)

        val dialog = dialog()
        dialog.hide()
        ShowCurrentPopupAction()
        idle()
        assertTrue(dialog.isShowing)
        // Unanimated, a dialog with pages stays.
        LoungeDialogs.dismissDialog(false)
        idle()
        assertTrue(dialog.isShowing)
        LoungeDialogs.dismissDialog(true)
        idle()
        assertFalse(dialog.isShowing)
    }
}
