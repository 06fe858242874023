/*
 * Tests how WebViewFileUploader answers a page's file-chooser request. The tests check which
 * chooser or capture intent it starts for each accept type and capture flag, how it asks for
 * missing permissions, and what it hands back to the page's ValueCallback. PageFixture builds a
 * fresh activity with a HostFragment attached and makes it LoungeDialogs' current activity, after
 * clearing the permission registry and FileProvider's cache. The tests then feed results by
 * calling the fragments' onActivityResult and onRequestPermissionsResult directly. PageCallback
 * records every answer, null ones included.
 */
package app.web.upload

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import app.lounge.ui.LoungeDialogs
import app.permission.PermissionSpec
import app.popup.view.HostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

/**
 * Builds chooser parameters with a single accept type. Only that type and the capture flag vary
 * between tests, and createIntent returns null.
 */
fun params(accept: String, capture: Boolean) = object : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf(accept)
    override fun isCaptureEnabled() = capture
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent(): Intent? = null
}

/**
 * Each onReceiveValue call appends one entry, which is null when the page gets no files. Tests can
 * therefore count answers and catch a second answer.
 */
class PageCallback : ValueCallback<Array<Uri>> {
    val answers = ArrayList<List<Uri>?>()
    override fun onReceiveValue(value: Array<Uri>?) {
        answers.add(value?.toList())
    }
}

/** An activity holding the dialog's HostFragment, as LoungeDialogs sets it up. */
abstract class PageFixture {
    lateinit var activity: Activity
    lateinit var host: HostFragment
    /**
     * Shadow of the application, used to grant permissions and to read the activities that were
     * started.
     */
    val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        // Cleared so each test starts with no registered permission requests and can check that
        // its own request was registered.
        PermissionSpec.PermissionRequestRegistry.specs.clear()
        // FileProvider caches the first test's files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host = HostFragment()
        // commitNow attaches the fragment before the test body runs, so results can be fed to host
        // right away.
        activity.fragmentManager.beginTransaction().add(host, HostFragment.LIFECYCLE_FRAGMENT_TAG).commitNow()
        LoungeDialogs.currentActivity = activity
    }

    /** Chooser launches (code 128); permission requests are left out. */
    fun launches() = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .filter { it.requestCode == 128 }

    /**
     * Each read of nextStartedActivityForResult removes that intent from the shadow's queue, so
     * launches() and started() consume what they inspect. first() throws NoSuchElementException if
     * no chooser launch is queued.
     */
    fun started(): Intent = launches().first().intent

    fun picked(uri: String) = Intent().setData(Uri.parse(uri))

    /**
     * Returns null once the permission-asking fragment has removed itself, which the denial test
     * checks.
     */
    fun asker() = activity.fragmentManager.findFragmentByTag("LIFECYCLE_PERMISSION_FRAGMENT_TAG") as HostFragment?
}

@RunWith(RobolectricTestRunner::class)
class WebViewFileUploaderTest : PageFixture() {

    @Test
    fun grantedDocumentPickerStartsChooserAndAnswersOnce() {
        app.grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        val cb = PageCallback()
        // Both permissions are granted beforehand, so the chooser is expected to start
        // immediately, without any request.
        assertTrue(WebViewFileUploader(activity).onShowFileChooser(cb, params("application/pdf", false)))

        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val content = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("*/*", content.type)
        val initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE), initial.map { it.action })
        // The camera intent's output URI comes from the app's FileProvider, whose authority is the
        // package name plus the provider suffix.
        assertEquals(activity.packageName + ".navergame.provider", initial[0].getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)

        // Two results arrive with the same request code, yet the callback ends up holding exactly
        // one answer.
        host.onActivityResult(128, Activity.RESULT_OK, picked("content://docs/1"))
        host.onActivityResult(128, Activity.RESULT_OK, picked("content://docs/2"))
        assertEquals(listOf(listOf(Uri.parse("content://docs/1"))), cb.answers)
    }

    @Test
    fun deniedAnswersNullAndGrantedAfterAskingStartsChooser() {
        val cb = PageCallback()
        val uploader = WebViewFileUploader(activity)
        // With no permissions granted, no chooser starts. The request is registered under code
        // 101, and the asking fragment appears once the looper idles.
        uploader.onShowFileChooser(cb, params("application/pdf", false))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, launches().count())
        assertNotNull(PermissionSpec.PermissionRequestRegistry.specs.get(101))
        val asker = asker()!!
        val perms = arrayOf(CAMERA, READ_EXTERNAL_STORAGE)

        // An unregistered code reaches no callback.
        asker.onRequestPermissionsResult(7, perms, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(0, cb.answers.size)
        // Denial answers the page with null, and after idling the asking fragment is gone.
        asker.onRequestPermissionsResult(101, perms, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals(listOf<List<Uri>?>(null), cb.answers)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(asker())

        // The second request asks again. A grant in the permission result starts the chooser, and
        // a cancelled result answers null.
        uploader.onShowFileChooser(cb, params("application/pdf", false))
        shadowOf(Looper.getMainLooper()).idle()
        app.grantPermissions(*perms)
        asker()!!.onRequestPermissionsResult(101, perms, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        host.onActivityResult(128, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(null, null), cb.answers)
    }

    @Test
    fun cameraCaptureHandsTheCapturedFileToThePage() {
        app.grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        val cb = PageCallback()
        val uploader = WebViewFileUploader(activity)
        uploader.onShowFileChooser(cb, params("image/*", true))

        val camera = started()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals("content", camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.scheme)
        val file = File(uploader.cameraFilePath!!)
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.parentFile)
        // The test writes the file the camera would have produced, so the result with no data
        // intent is read as that capture.
        file.parentFile!!.mkdirs()
        file.writeText("jpeg")

        host.onActivityResult(128, Activity.RESULT_OK, null)
        // The page receives a file URI rather than the content URI given to the camera, and that
        // file path is handed to the media scanner.
        assertEquals(listOf(listOf(Uri.fromFile(file))), cb.answers)
        assertEquals(file.absolutePath, ShadowMediaScannerConnection.getSavedPaths().single())

        // A later video pick on the same page hands the page the video, not the photo.
        uploader.onShowFileChooser(cb, params("video/*", true))
        host.onActivityResult(128, Activity.RESULT_OK, picked("content://v/1"))
        assertEquals(listOf(Uri.parse("content://v/1")), cb.answers.last())
    }

    @Test
    fun audioAndVideoPickersHandThePickedUriToThePage() {
        app.grantPermissions(RECORD_AUDIO)
        val cb = PageCallback()
        WebViewFileUploader(activity).onShowFileChooser(cb, params("audio/*", false))
        val chooser = started()
        val initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).action }
        assertEquals(listOf(MediaStore.Audio.Media.RECORD_SOUND_ACTION), initial)
        assertEquals("audio/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        host.onActivityResult(128, Activity.RESULT_OK, picked("content://a/1"))

        app.grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        WebViewFileUploader(activity).onShowFileChooser(cb, params("video/*", true))
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started().action)
        host.onActivityResult(128, Activity.RESULT_OK, picked("content://v/1"))

        assertEquals(listOf(listOf(Uri.parse("content://a/1")), listOf(Uri.parse("content://v/1"))), cb.answers)

        // Nothing records sound: the generic chooser is started instead, and its pick reaches the page.
        app.checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" }
        })
        WebViewFileUploader(activity).onShowFileChooser(cb, params("audio/*", true))
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        host.onActivityResult(128, Activity.RESULT_OK, picked("content://a/2"))
        assertEquals(listOf(Uri.parse("content://a/2")), cb.answers.last())
    }
}
