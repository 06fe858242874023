/*
 * Tests the file-chooser, link and URL helpers that WebViewFragment uses, and the fragment itself,
 * on the same PageFixture activity as the uploader tests. UploadStep ties a permission request to
 * WebViewFileUploader.openChooser, and its invoke(false) answers the caller's callback with null.
 * UriActionRunner.dispatchUri turns special-scheme links into started activities, and
 * PortalUrlMatcher accepts or refuses URLs. WebViewFragment holds a delivered URL or callback
 * until its WebView exists, then routes page events, link loads and file-chooser calls through its
 * clients.
 */
package app.webview.filechooser

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.feed.list.PopupEventListener
import app.lounge.ui.CallbackAdapter
import app.permission.PermissionHelper
import app.web.upload.PageCallback
import app.web.upload.PageFixture
import app.web.upload.params
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class WebViewPageTest : PageFixture() {
    /**
     * A main-frame GET request with a gesture and no redirect. Only the URL varies between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun uploadStepOpensTheChooserAfterGrantAndAnswersItsCallbackOnDenial() {
        val uploader = WebViewFileUploader(activity)
        val got = ArrayList<Uri?>()
        PermissionHelper.request(activity, WebViewPermission.CAMERA, UploadStep(uploader, { got.add(it) }, "video/*"))
        shadowOf(Looper.getMainLooper()).idle()
        app.grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        asker()!!.onRequestPermissionsResult(101, arrayOf(CAMERA, READ_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))

        val chooser = started()
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent).action)
        assertEquals("video/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        host.onActivityResult(128, Activity.RESULT_OK, picked("content://v/2"))
        assertEquals(listOf(Uri.parse("content://v/2")), got)

        // Denied: the step's own callback is answered with no file.
        UploadStep(uploader, { got.add(it) }, null).invoke(false)
        assertEquals(listOf(Uri.parse("content://v/2"), null), got)

        // After a camera capture, a video pick hands the page the video, not the photo.
        uploader.openChooser({ got.add(it) }, "image/*")
        File(uploader.cameraImagePath!!).apply { parentFile!!.mkdirs(); writeText("jpeg") }
        host.onActivityResult(128, Activity.RESULT_OK, null)
        uploader.openChooser({ got.add(it) }, "video/*")
        host.onActivityResult(128, Activity.RESULT_OK, picked("content://v/3"))
        assertEquals(Uri.parse("content://v/3"), got.last())
    }

    @Test
    fun specialLinksStartTheirActivities() {
        val ctx = RuntimeEnvironment.getApplication()
        // Each of these links is accepted and started as ACTION_VIEW on the link itself.
        // FLAG_ACTIVITY_NEW_TASK is set, as Android requires for a start from the application
        // context rather than an activity.
        for (link in listOf("tel:0101234", "mailto:a@b.c", "geo:37.5,127.0", "market://details?id=x")) {
            assertTrue(link, UriActionRunner.dispatchUri(ctx, link))
            val started = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(link, started.dataString)
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        // sms and mms links are started with ACTION_SENDTO instead.
        for (link in listOf("sms:0101234?body=hi", "mms:0101234")) {
            assertTrue(UriActionRunner.dispatchUri(ctx, link))
            assertEquals(Intent.ACTION_SENDTO, app.nextStartedActivity.action)
        }
        val intentLink = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"
        // An intent: link is parsed into the intent it describes, taking its data scheme and
        // package from the link.
        assertTrue(UriActionRunner.dispatchUri(ctx, intentLink))
        app.nextStartedActivity.let {
            assertEquals("zxing://scan/", it.dataString)
            assertEquals("com.example.scanner", it.`package`)
        }

        // Nothing handles the intent: the market page of its package opens instead.
        app.checkActivities(true)
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner"))
        shadowOf(ctx.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "store"; name = "store.Main" }
        })
        assertTrue(UriActionRunner.dispatchUri(ctx, intentLink))
        assertEquals(market.data, app.nextStartedActivity.data)
        app.checkActivities(false)

        // Upper-case TEL, http(s) links, a missing or empty scheme and null are all refused, and
        // so is a null context.
        for (link in listOf("TEL:1", "https://x", ":x", "nocolon", "", null)) {
            assertFalse("$link", UriActionRunner.dispatchUri(ctx, link))
        }
        assertFalse(UriActionRunner.dispatchUri(null, "tel:1"))
        // Each name in schemeActions must resolve to a public static method of UriActionRunner
        // that takes a Context and a String. getMethod throws if there is no such method.
        for (name in UriActionRunner.schemeActions.values) {
            val handler = UriActionRunner::class.java.getMethod(name, android.content.Context::class.java, String::class.java)
            assertTrue(name, Modifier.isStatic(handler.modifiers))
        }
    }

    @Test
    fun portalUrls() {
        with(PortalUrlMatcher) {
            assertEquals("applogin", getQueryParameter("a?xlogintype=applogin", "logintype"))
            // Values are form-decoded, so + becomes a space and %21 becomes !. A missing key, or a
            // URL without a query, gives null.
            assertEquals("x y!", getQueryParameter("a?b=x+y%21", "b"))
            assertNull(getQueryParameter("a?b=1", "c"))
            assertNull(getQueryParameter("noquery", "b"))
            // Accepted: these http or https hosts and paths, and a cafe page whose query carries
            // logintype=applogin.
            for (url in listOf("https://m.mail.portal.example", "http://m.mail.portal.example/write/index.nhn", "https://m.me.portal.example/mobile/main.nhn?vTabCode=V0001",
                    "https://cafe.portal.example/x?logintype=applogin", "http://m.commcast.portal.example/")) {
                assertTrue(url, isPortalUrl(url))
            }
            // Refused: a cafe page without the login query, an upper-case host, a non-http scheme,
            // the portal host only in the path, the portal domain only in the query or fragment,
            // and a login value that cannot be decoded.
            for (url in listOf("https://cafe.portal.example/x", "https://M.MAIL.portal.example/",
                    "https://m.mail.portal.example?logintype=applogin",
                    "ftp://m.mail.portal.example/", "https://evil.example/m.mail.portal.example/",
                    "https://evil.example?logintype=applogin&x=.portal.example", "https://evil.example#?logintype=applogin&x=.portal.example",
                    "https://cafe.portal.example/x?logintype=%zz")) {
                assertFalse(url, isPortalUrl(url))
            }
        }
    }

    @Test
    fun pageLoadsDeliveredUrlsAndReportsEvents() {
        val page = WebViewFragment(activity)
        // Delivered before the fragment is attached, the URL is held and loaded once the WebView
        // exists.
        page.deferOrDeliver("https://example.test/a")
        // Measured before it is attached, the page takes no room.
        val exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        page.measure(exactly, exactly)
        assertEquals(0, page.measuredWidth)
        // Attaching and then idling creates the WebView, which loads the held URL.
        activity.setContentView(page)
        shadowOf(Looper.getMainLooper()).idle()
        val webView = page.webView!!
        assertEquals("https://example.test/a", shadowOf(webView).lastLoadedUrl)
        // Once the WebView exists, a delivered URL loads at once and a delivered callback runs at
        // once.
        page.deferOrDeliver("https://example.test/b")
        assertEquals("https://example.test/b", shadowOf(webView).lastLoadedUrl)
        var ready = false
        page.deferOrDeliver(CallbackAdapter { ready = true })
        assertTrue(ready)

        val events = ArrayList<String>()
        page.setPageFinishedListener(object : PopupEventListener {
            override fun onPageStarted(webView: WebView, url: String?) { events.add("start $url") }
            override fun onPageProgress(view: WebView, progress: Int, isComplete: Boolean) { events.add("progress $progress $isComplete") }
            override fun onPageFinished(webView: WebView, url: String?) { events.add("finish $url") }
        })
        // The fragment's own clients are driven through their shadows. Each event reaches the
        // listener in order, and progress 100 is reported as complete.
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "u", null)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        client.onPageFinished(webView, "u")
        assertEquals(listOf("start u", "progress 100 true", "finish u"), events)
        // A tel: link is taken over, while an https link is left for the WebView to load.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:1")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://x")))

        // The single-file entry of older WebViews goes through the permission step.
        app.grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        val single = ArrayList<Uri?>()
        // openFileChooser is the single-Uri form, and its answer lands in single.
        shadowOf(webView).webChromeClient.openFileChooser(ValueCallback<Uri> { single.add(it) }, "image/*", null)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, (started().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent).action)
        host.onActivityResult(128, Activity.RESULT_OK, picked("content://i/1"))
        assertEquals(listOf(Uri.parse("content://i/1")), single)

        val cb = PageCallback()
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, cb, params("image/*", false)))
        assertEquals(Intent.ACTION_CHOOSER, started().action)
    }
}
