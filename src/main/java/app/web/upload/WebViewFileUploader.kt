/*
 * Runs file selection for a WebView page. onShowFileChooser stores the page's multi-file callback
 * and derives a MIME type and capture mode from the chooser params. uploadFile then requests
 * camera or microphone permission before openChooser builds a capture intent, a content picker or
 * a chooser. Each launch goes through the HostFragment found by tag in the current activity, which
 * registers this object first so that onActivityResult reaches it. That result, a file written at
 * cameraFilePath or the returned data URI, goes to whichever callback is set, and the callbacks
 * and path are then cleared.
 */
package app.web.upload

import android.app.Activity
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.FileProvider
import app.config.client.log.Logger
import app.lounge.ui.LoungeDialogs
import app.permission.PermissionHelper
import app.popup.view.HostFragment
import app.util.device.DeviceChecks
import app.webview.filechooser.WebViewPermission
import com.navercorp.nng.android.sdk.R
import java.io.File
import kotlin.text.startsWith

/**
 * @details File Upload listener of WebView
 */
class WebViewFileUploader(context: Context?) : PermissionHelper.ActivityResultListener {

    /**
     * Used as an Activity for permission requests; uploadFile and requestCameraAndUpload throw
     * NullPointerException when it is null. createCameraIntent and the media scan also need it
     * non-null.
     */
    var context: Context?
    var uploadCallback: ValueCallback<Uri>? = null
    /**
     * Set by onShowFileChooser. onActivityResult answers it with a one-element array or null and
     * then clears it. cancelUpload answers it with null but leaves the reference in place.
     */
    var multiUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Absolute path where createCameraIntent asks the camera to write. Each call overwrites it,
     * and openChooser clears it before building a new intent. onActivityResult prefers this file
     * over the intent data whenever the file exists.
     */
    var cameraFilePath: String? = null
    /**
     * Set to true only while launchIntent has fallen back to buildChooserIntent, and reset on
     * every file-picker result.
     */
    var usingFallbackChooser = false
    val logger = Logger.create("WebViewFileUploader")

    init {
        this.context = context
    }

    /**
     * Only the multi-file callback is answered here; uploadCallback is neither answered nor
     * cleared.
     */
    private fun cancelUpload() {
        if (multiUploadCallback != null) {
            multiUploadCallback!!.onReceiveValue(null)
        }
    }

    /**
     * Example: camera granted and microphone denied gives a chooser whose extra options are a
     * photo capture and a video capture, with an any-type content picker as the main target. With
     * neither permission, a bare get-content intent is returned without a chooser.
     */
    fun buildChooserIntent(): Intent {
        val intentFile = Intent(Intent.ACTION_GET_CONTENT)
        intentFile.addCategory(Intent.CATEGORY_OPENABLE)
        intentFile.type = "*/*"

        // Offer capture sources only for the granted permissions.
        val hasCameraPermission = PermissionHelper.hasPermission(context, WebViewPermission.CAMERA)
        val hasAudioPermission = PermissionHelper.hasPermission(context, WebViewPermission.MIC)

        // get the target list
        val intentList: Intent
        // Calling createCameraIntent in either camera branch also sets cameraFilePath. A later
        // result can therefore be read from that file.
        intentList = if (hasCameraPermission && !hasAudioPermission) {
            createChooserIntent(
                createCameraIntent(),
                Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            )
        } else if (!hasCameraPermission && hasAudioPermission) {
            createChooserIntent(Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION))
        } else if (hasCameraPermission && hasAudioPermission) {
            createChooserIntent(
                createCameraIntent(),
                Intent(MediaStore.ACTION_VIDEO_CAPTURE),
                Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
            )
        } else {
            // This early return skips the EXTRA_INTENT step below, because the content intent is
            // launched on its own.
            return createGetContentIntent("*/*")
        }

        // pop a list
        intentList.putExtra(Intent.EXTRA_INTENT, intentFile)
        return intentList
    }

    fun createGetContentIntent(mimeType: String): Intent {
        // get Content Intent
        val intentFile = Intent(Intent.ACTION_GET_CONTENT)
        intentFile.addCategory(Intent.CATEGORY_OPENABLE)
        intentFile.type = mimeType
        return intentFile
    }

    /**
     * The given intents become EXTRA_INITIAL_INTENTS, extra options listed beside the chooser's
     * main target. Every caller in this class adds that target afterwards as EXTRA_INTENT.
     */
    fun createChooserIntent(vararg args: Intent): Intent {
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, args)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select File")
        return chooserIntent
    }

    /**
     * First detaches this uploader from the HostFragment, then handles only
     * REQUEST_CODE_FILE_PICKER; other request codes do nothing. Throws NullPointerException when
     * no fragment carries the tag, and the cast throws if the tagged fragment is not a
     * HostFragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger.log("onResult start request=$requestCode resultcode=$resultCode")
        var fragment: Fragment? = null
        if (LoungeDialogs.currentActivity?.getFragmentManager() != null) {
            fragment = LoungeDialogs.currentActivity?.getFragmentManager()!!
                .findFragmentByTag(HostFragment.LIFECYCLE_FRAGMENT_TAG)
        }

        if (fragment == null) {
            throw NullPointerException("null cannot be cast to non-null type com.navercorp.nng.android.sdk.ui.base.LifecycleDelegate")
        }
        val hostFragment: HostFragment = fragment as HostFragment
        hostFragment.setFileUploader(null)
        when (requestCode) {
            REQUEST_CODE_FILE_PICKER -> {
                var resultUri: Uri? = null
                // Only a successful result is read, from the primary launch or the fallback chooser.
                if (resultCode == Activity.RESULT_OK) {
                    val path = cameraFilePath
                    // cameraFilePath is set whenever the launched intent offered the camera, even
                    // if the user then picked a gallery item. In that case the file was never
                    // written, so the check fails and data.data is used.
                    if (path != null && File(path).exists()) {
                        val file = File(path)
                        val captureListener: MediaScannerConnection.OnScanCompletedListener =
                            object : MediaScannerConnection.OnScanCompletedListener {
                                override fun onScanCompleted(path: String?, uri: Uri?) {
                                    logger.log("onScanCompleted path=$path, uri=$uri")
                                }
                            }
                        if (file.exists()) {
                            // Registers the new photo with the media store so other apps can list
                            // it. The scan runs asynchronously and its listener only logs.
                            MediaScannerConnection.scanFile(
                                context!!,
                                arrayOf(file.absolutePath),
                                null,
                                captureListener
                            )
                        }
                        resultUri =  Uri.fromFile(file)
                    } else if (data != null) {
                        resultUri = data.data
                    }
                }
                // The single-file callback takes precedence. openChooser stores whatever callback
                // it is given, and onShowFileChooser passes null there, so results from that path
                // reach multiUploadCallback. A cancel (resultUri null) answers it with null.
                if (uploadCallback != null) {
                    uploadCallback!!.onReceiveValue(resultUri)
                    uploadCallback = null
                } else if (multiUploadCallback != null) {
                    var results: Array<Uri>? = null
                    if (resultUri != null) {
                        results = arrayOf(resultUri)
                    }
                    multiUploadCallback!!.onReceiveValue(results)
                    multiUploadCallback = null
                }
                // Cleared on every file-picker result, so the next launch starts on the primary
                // path again and cannot hand back this result's captured file.
                usingFallbackChooser = false
                cameraFilePath = null
            }
            else -> {
            }
        }
    }

    /**
     * Every launch uses REQUEST_CODE_FILE_PICKER, so the result ends up in onActivityResult. A
     * null fragment raises NullPointerException, which falls to the last catch and is only
     * printed.
     */
    fun launchIntent(fragment: Fragment?, intent: Intent) {
        logger.log("startActivityWithFragment start")
        try {
            fragment!!.startActivityForResult(
                intent,
                REQUEST_CODE_FILE_PICKER
            )
        } catch (e: ActivityNotFoundException) {
            // When the requested intent has no handler, the permission-based chooser is started
            // instead, from the fragment too so that its result comes back here.
            try {
                // Set before the second launch, so the flag is already true when that chooser
                // starts.
                usingFallbackChooser = true
                fragment!!.startActivityForResult(
                    buildChooserIntent(),
                    REQUEST_CODE_FILE_PICKER
                )
            } catch (exception: ActivityNotFoundException) {
                // Shown only when neither the requested intent nor the fallback chooser can be
                // started; the page is then answered with no file.
                Toast.makeText(
                    context,
                    R.string.common_msg_error_upload_file_failed,
                    Toast.LENGTH_LONG
                ).show()
                // Sends a cancelled result through the normal path. This answers the page's
                // callback with null and detaches the uploader from the fragment.
                onActivityResult(REQUEST_CODE_FILE_PICKER, Activity.RESULT_CANCELED, null)
            }
        } catch (e: Exception) {
            // Any other launch failure is only printed; no result is delivered for that request.
            e.printStackTrace()
        }
    }

    fun uploadFile(callback: ValueCallback<Uri>?, mimeType: String?, captureType: String?) {
        logger.log("uploadFile start")
        // A null context throws here, before any permission request.
        val activity = context as Activity?
            ?: throw NullPointerException("null cannot be cast to non-null type android.app.Activity")
        if (mimeType == null || mimeType.isEmpty()) { // File upload
            requestCameraAndUpload(null, mimeType, captureType)
        } else if (mimeType == "audio/*" || captureType != null && captureType == "microphone") { // Only microphone
            PermissionHelper.request(activity, WebViewPermission.MIC) { granted ->
                if (granted) {
                    openChooser(null, mimeType, captureType)
                } else { // Release file chooser
                    cancelUpload()
                }
            }
        } else if (mimeType == "video/*" || mimeType == "image/*" || captureType != null && (captureType == "camera" || captureType == "camcorder")) { // Only camera
            PermissionHelper.request(activity, WebViewPermission.CAMERA) { granted ->
                if (granted) {
                    openChooser(null, mimeType, captureType)
                } else { // Release file chooser
                    cancelUpload()
                }
            }
        } else {
            requestCameraAndUpload(null, mimeType, captureType)
        }
    }

    /**
     * Always returns true. With null params the callback is still stored, but nothing is launched.
     * Only the first accept type is used. Example: acceptTypes ["image/png", "image/jpeg"] with
     * capture enabled gives "image/png" and mode "camera". openChooser finds no exact map entry
     * for "image/png" and falls back to the full chooser.
     */
    fun onShowFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        logger.log("onShowFileChooser")
        multiUploadCallback = callback
        val defaultMimeType = "*/*"
        if (params != null) {
            if (params.isCaptureEnabled) { // Capture requested: pick the capture mode from the first accepted type
                var mimeType = defaultMimeType
                val acceptTypes = params.acceptTypes
                if (acceptTypes != null && acceptTypes.isNotEmpty()) {
                    mimeType = acceptTypes[0]
                }
                // Types that are not image, video or audio, such as "application/pdf", keep
                // "filesystem".
                var captureMode = "filesystem"
                if (mimeType.startsWith("image")) {
                    captureMode = "camera"
                } else if (mimeType.startsWith("video")) {
                    captureMode = "camcorder"
                } else if (mimeType.startsWith("audio")) {
                    captureMode = "microphone"
                }

                uploadFile(null, mimeType, captureMode)
            } else {
                var mimeType = defaultMimeType
                val acceptTypes = params.acceptTypes
                // An accept list holding one empty string passes "" on, and uploadFile treats that
                // like no type at all.
                if (acceptTypes != null && acceptTypes.size > 0) {
                    mimeType = acceptTypes[0]
                }
                uploadFile(null, mimeType, null)
            }
        }
        return true
    }

    fun createCameraIntent(): Intent {
        // Determine camera capture intent
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Set the file location of the captured image
        val imageUri: Uri
        if (DeviceChecks.isNougatAndOver()) {
            logger.log("createCameraIntent start nougat")
            val storeDir = context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // getExternalFilesDir returns null when shared storage is unavailable, and the !! then
            // throws.
            cameraFilePath = storeDir!!.absolutePath + File.separator + System.currentTimeMillis() + ".jpg"
            imageUri = FileProvider.getUriForFile(context!!, context!!.packageName + ".navergame.provider", File(cameraFilePath))
        } else {
            logger.log("createCameraIntent start nougat")
            // Below Nougat, photos go to a "browser-photos" folder under the public DCIM
            // directory, or under the app's own external directory when storage permission is
            // missing.
            var storeDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

            // without storage permission use the app's own external directory
            val hasPermission = PermissionHelper.hasPermission(context, WebViewPermission.STORAGE)
            if (!hasPermission) {
                // getExternalFilesDir(null) is the app's "files" folder in external storage, so
                // its parent is the app's own package folder there.
                storeDir = context!!.getExternalFilesDir(null)?.parentFile
            }

            val photoDir = File("" + storeDir!!.absolutePath + File.separator + "browser-photos")
            // Creates any missing folders; existing ones are left untouched.
            photoDir.mkdirs()
            cameraFilePath = photoDir.absolutePath + File.separator + System.currentTimeMillis() + ".jpg"
            imageUri = Uri.fromFile(File(cameraFilePath))
        }
        logger.log("createCameraIntent end path=$imageUri")
        // With EXTRA_OUTPUT the camera writes the full image to that URI instead of returning it
        // in the result intent. This is why onActivityResult checks the file.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        return captureIntent
    }

    /**
     * The camera permission is requested no matter what the MIME type is. A denial answers the
     * multi-file callback with null through cancelUpload.
     */
    fun requestCameraAndUpload(callback: ValueCallback<Uri>?, mimeType: String?, captureType: String?) {
        val activity = context as Activity?
            ?: throw NullPointerException("null cannot be cast to non-null type android.app.Activity")
        PermissionHelper.request(activity, WebViewPermission.CAMERA) { granted ->
            if (granted) {
                openChooser(callback, mimeType, captureType)
            } else {
                cancelUpload()
            }
        }
    }

    /**
     * Registers this uploader on the fragment before launching, so that the permission-based
     * chooser's result comes back here. Throws NullPointerException when the tagged fragment is
     * missing.
     */
    fun startChooserFromFragment() {
        var fragment: Fragment? = null
        if (LoungeDialogs.currentActivity?.getFragmentManager() != null) {
            fragment = LoungeDialogs.currentActivity?.getFragmentManager()!!
                .findFragmentByTag(HostFragment.LIFECYCLE_FRAGMENT_TAG)
        }
        if (fragment == null) {
            throw NullPointerException("null cannot be cast to non-null type com.navercorp.nng.android.sdk.ui.base.LifecycleDelegate")
        }
        val hostFragment: HostFragment = fragment as HostFragment
        hostFragment.setFileUploader(this)
        launchIntent(hostFragment, buildChooserIntent())
    }

    fun openChooser(
        callback: ValueCallback<Uri>?,
        mimeType: String?,
        captureType: String?
    ) {
        logger.log("openChooser start")
        // Set again only by a chooser that offers the camera.
        cameraFilePath = null
        var newAcceptTypes = mimeType
        var newCaptureType = captureType
        var chooserIntent: Intent
        if (newAcceptTypes != null || newCaptureType != null) { // mime type or capture type given: choose the intent from them
            if (newAcceptTypes != null) {
                if (newAcceptTypes.trim { it <= ' ' }.isEmpty()) {
                    newAcceptTypes = "*/*"
                }
            } else {
                newAcceptTypes = "*/*"
            }
            val acceptTypes = newAcceptTypes.split(";").toTypedArray()
            val mimeType = acceptTypes[0]
            // The loop below tests the original captureType, not newCaptureType. A capture type
            // defaulted here to "filesystem" is therefore never refined by a "capture=" attribute.
            if (captureType == null || captureType.isEmpty()) {
                newCaptureType = "filesystem"
            }
            // only an explicit "filesystem" capture type is refined by a "capture=" attribute
            if (captureType != null && captureType == "filesystem") {
                for (acceptType in acceptTypes) {
                    val capture = acceptType.split("=").toTypedArray()
                    if (capture.size == 2 && "capture" == capture[0]) {
                        newCaptureType = capture[1]
                    }
                }
            }
            // Stored before any branch can launch, so the result handler can find it.
            uploadCallback = callback
            // Lookup needs an exact key: "image/png" has no entry and opens the permission-based
            // chooser.
            val action = mimeActionMap[mimeType]
            if (action == null) {
                startChooserFromFragment()
                return
            }
            when (action) {
                "selectImage" -> {
                    logger.log("selectImage start")
                    // With camera permission, the camera intent is launched directly when the
                    // capture mode is "camera". Otherwise it is wrapped in a chooser whose main
                    // target is a content picker for the type. Without permission, only the
                    // content picker is used.
                    if (PermissionHelper.hasPermission(context, WebViewPermission.CAMERA)) {
                        chooserIntent = createCameraIntent()
                        if (newCaptureType == null || newCaptureType != "camera") {
                            chooserIntent = createChooserIntent(chooserIntent)
                            chooserIntent.putExtra(
                                Intent.EXTRA_INTENT,
                                createGetContentIntent(mimeType)
                            )
                        }
                    } else {
                        chooserIntent = createGetContentIntent(mimeType)
                    }
                }
                "selectAll" -> {
                    startChooserFromFragment()
                    return
                }
                "selectAudio" -> {
                    // The sound recorder is launched directly for "microphone"; for any other mode
                    // it is offered beside a content picker.
                    chooserIntent =
                        Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
                    if (newCaptureType == null || newCaptureType != "microphone") {
                        chooserIntent = createChooserIntent(chooserIntent)
                        chooserIntent.putExtra(
                            Intent.EXTRA_INTENT,
                            createGetContentIntent(mimeType)
                        )
                    }
                }
                "selectVideo" -> {
                    // Same pattern as selectImage, with video capture and "camcorder". No output
                    // file is set, so the result is read from the returned data.
                    if (PermissionHelper.hasPermission(context, WebViewPermission.CAMERA)) {
                        chooserIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                        if (newCaptureType == null || newCaptureType != "camcorder") {
                            chooserIntent = createChooserIntent(chooserIntent)
                            chooserIntent.putExtra(
                                Intent.EXTRA_INTENT,
                                createGetContentIntent(mimeType)
                            )
                        }
                    } else {
                        chooserIntent = createGetContentIntent(mimeType)
                    }
                }
                else -> {
                    startChooserFromFragment()
                    return
                }
            }
        } else {
            // Reached only when both the type and the capture type are null: a system chooser over
            // an any-type content picker.
            uploadCallback = callback
            chooserIntent = Intent.createChooser(createGetContentIntent("*/*"), "Select File")
        }
        var fragment: Fragment? = null
        if (LoungeDialogs.currentActivity?.getFragmentManager() != null) {
            fragment = LoungeDialogs.currentActivity?.getFragmentManager()!!
                .findFragmentByTag(HostFragment.LIFECYCLE_FRAGMENT_TAG)
        }
        if (fragment == null) {
            throw NullPointerException("null cannot be cast to non-null type com.navercorp.nng.android.sdk.ui.base.LifecycleDelegate")
        }
        val hostFragment: HostFragment = fragment as HostFragment
        // Registered before the launch so the fragment forwards the result to onActivityResult,
        // which unregisters it again.
        hostFragment.setFileUploader(this)
        launchIntent(hostFragment, chooserIntent)
    }

    /**
     * Has the same parameters and return type as WebChromeClient.onShowFileChooser, so a lambda
     * can supply a chooser handler.
     */
    fun interface FileChooserListener {
        fun showFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, params: WebChromeClient.FileChooserParams?): Boolean
    }

    companion object {
        /**
         * onActivityResult ignores results carrying any other request code.
         */
        private const val REQUEST_CODE_FILE_PICKER = 128
        private val logger = Logger.create("WebViewFileUploader")
        /**
         * Exact MIME types mapped to openChooser actions. The map is public and mutable, so
         * entries added elsewhere change that dispatch. An action name not handled there opens the
         * permission-based chooser.
         */
        var mimeActionMap: MutableMap<String, String> = HashMap()

        init {
            mimeActionMap["*/*"] = "selectAll"
            mimeActionMap["image/*"] = "selectImage"
            mimeActionMap["video/*"] = "selectVideo"
            mimeActionMap["audio/*"] = "selectAudio"
        }
    }
}
