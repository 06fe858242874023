/*
 * Answers a WebView file-upload request by launching a picker, which may offer photo or video
 * capture, and passes the picked or captured file's URI to a stored callback. openChooser saves
 * the callback, clears the camera state and picks an intent by the first MIME type.
 * createCameraIntent, when used, points cameraImagePath and uploadUri at the output file. The host
 * fragment found by tag is given this uploader, startActivityWithFragment launches with request
 * code 128, and onActivityResult detaches the uploader, resolves the URI, calls the callback and
 * resets the state. A second openChooser before the result overwrites the stored callback and
 * camera fields.
 */
package app.webview.filechooser

import app.config.client.log.Logger
import app.lounge.ui.LoungeDialogs
import app.permission.PermissionHelper
import app.popup.view.HostFragment
import android.app.Activity
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.navercorp.nng.android.sdk.R
import java.io.File

class WebViewFileUploader(var context: Context?) : PermissionHelper.ActivityResultListener {

    companion object {
        /**
         * Keyed by the exact first MIME type. Only selectImage and selectVideo have a branch in
         * openChooser. selectAll, selectAudio and any unlisted type, such as image/png, go to
         * openDefaultChooser.
         */
        val mimeActions = HashMap<String, String>()

        init {
            mimeActions["*/*"] = "selectAll"
            mimeActions["image/*"] = "selectImage"
            mimeActions["video/*"] = "selectVideo"
            mimeActions["audio/*"] = "selectAudio"
        }
    }
    val log = Logger.create("WebViewFileUploader")
    /**
     * Absolute path of the file the camera is asked to write. It is non-null only after
     * createCameraIntent and until the result is handled.
     */
    var cameraImagePath: String? = null
    /**
     * URI given to the camera as EXTRA_OUTPUT for cameraImagePath. It is returned to the callback
     * when that file exists.
     */
    var uploadUri: Uri? = null
    /**
     * Set in openChooser and cleared right after its call in onActivityResult.
     */
    var uploadCallback: ((Uri?) -> Unit)? = null
    // Set when the fragment could not start the picker and retried it with the generic chooser.
    var fallbackActive = false

    /**
     * With the CAMERA spec held, returns a chooser that lists photo and video capture as extra
     * entries and uses a GET_CONTENT picker for any type as its main intent. Without it, returns
     * the GET_CONTENT picker alone. Building the photo entry also sets cameraImagePath and
     * uploadUri.
     */
    fun createChooserIntent(): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"

        val cameraPermission: Boolean = PermissionHelper.hasPermission(context, WebViewPermission.CAMERA)

        return when {
            cameraPermission -> {
                val initialIntents = createChooser(createCameraIntent(), Intent(MediaStore.ACTION_VIDEO_CAPTURE))
                initialIntents.putExtra(Intent.EXTRA_INTENT, intent)
                initialIntents
            }
            !cameraPermission -> createGetContentIntent("*/*")
            else -> {
                val initialIntents = createChooser(createCameraIntent(), Intent(MediaStore.ACTION_VIDEO_CAPTURE))
                initialIntents.putExtra(Intent.EXTRA_INTENT, intent)
                initialIntents
            }
        }
    }

    fun createGetContentIntent(mimeType: String): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = mimeType
        return intent
    }

    /**
     * Intents given here appear as extra entries. The caller must add EXTRA_INTENT as the
     * chooser's main intent.
     */
    fun createChooser(vararg intents: Intent): Intent {
        val intent = Intent(Intent.ACTION_CHOOSER)
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)
        intent.putExtra(Intent.EXTRA_TITLE, "Select File")
        return intent
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        log.debug("onResult start request=$requestCode resultcode=$resultCode")
        // The uploader is detached from the host fragment first, whatever the request code.
        val fragment = LoungeDialogs.currentActivity?.fragmentManager
                ?.findFragmentByTag(HostFragment.LIFECYCLE_FRAGMENT_TAG)
        val hostFragment = fragment as HostFragment
        hostFragment.setFileUploader(null)

        // 128 is the request code of every launch in this class. Other codes leave the callback
        // pending.
        if (requestCode == 128) {
            var resultUri: Uri? = null

            // A cancel yields null.
            if (resultCode == Activity.RESULT_OK) {

                // The camera writes to EXTRA_OUTPUT and may return no data, so an existing output
                // file marks a capture. If the user picked a file from the chooser instead, that
                // file was never created and intent.data is used.
                if (cameraImagePath != null && File(cameraImagePath).exists()) {
                    resultUri = uploadUri
                    val onScanCompletedListener = MediaScannerConnection.OnScanCompletedListener { path, uri ->
                        log.debug("onScanCompleted path=$path, uri=$uri")
                    }
                    val file = File(cameraImagePath)
                    if (file.exists()) {
                        // The scan adds the new photo to the media store. The callback does not
                        // wait for it to finish.
                        MediaScannerConnection.scanFile(context!!, arrayOf(file.absolutePath), null, onScanCompletedListener)
                    }
                } else if (intent != null) {
                    resultUri = intent.data
                }
            }

            // For code 128 the WebView request is always answered, with null on cancel or failure.
            uploadCallback?.invoke(resultUri)
            uploadCallback = null

            // Reset so the next chooser gets normal result handling and not this capture.
            fallbackActive = false
            cameraImagePath = null
            uploadUri = null
        }
    }

    /**
     * Starts from the fragment so its result routes back to onActivityResult here. If no activity
     * handles the intent, it retries with the generic chooser.
     */
    fun startActivityWithFragment(hostFragment: Fragment?, intent: Intent?) {
        log.debug("startActivityWithFragment start")
        try {
            hostFragment!!.startActivityForResult(intent, 128)
        } catch (e: ActivityNotFoundException) {
            try {
                fallbackActive = true
                // Retried from the fragment too, so the result comes back to onActivityResult here.
                hostFragment!!.startActivityForResult(createChooserIntent(), 128)
            } catch (e: ActivityNotFoundException) {
                // When neither launch finds a handler, a toast is shown and the request is
                // answered with null.
                Toast.makeText(context, R.string.common_msg_error_upload_file_failed, Toast.LENGTH_LONG).show()
                onActivityResult(128, Activity.RESULT_CANCELED, null)
            }
        } catch (e: Exception) {
            // Other exceptions are only printed, and uploadCallback stays set without being
            // called.
            e.printStackTrace()
        }
    }

    fun openChooser(uploadMsg: (Uri?) -> Unit, mimeType: String?) {
        log.debug("openChooser start")
        // Set again only by a chooser that offers the camera.
        cameraImagePath = null
        uploadUri = null
        val splitMimeTypes = (if (mimeType == null || mimeType.trim().isEmpty()) "*/*" else mimeType).split(";")
        var cameraIntent: Intent? = null

        val primaryMimeType = splitMimeTypes[0]
        // Stored before any launch, so onActivityResult can answer it, including on the no-handler
        // path in startActivityWithFragment.
        this.uploadCallback = uploadMsg

        val action = mimeActions[primaryMimeType]

        if (action != null) {
            when (action) {
                "selectImage" -> {
                    log.debug("selectImage start")
                    val intent: Intent
                    val fragment: HostFragment
                    // With the CAMERA spec held, the chooser offers photo capture next to a
                    // GET_CONTENT picker for the image type; without it, only the picker is
                    // launched. Either way this uploader is registered with the host fragment
                    // before the launch.
                    if (PermissionHelper.hasPermission(context, WebViewPermission.CAMERA)) {
                        cameraIntent = createCameraIntent()
                        if ("filesystem" == "camera") {
                            intent = cameraIntent
                        } else {
                            intent = createChooser(cameraIntent)
                            intent.putExtra(Intent.EXTRA_INTENT, createGetContentIntent(primaryMimeType))
                        }
                        fragment = LoungeDialogs.currentActivity?.fragmentManager
                                ?.findFragmentByTag(HostFragment.LIFECYCLE_FRAGMENT_TAG) as HostFragment
                        fragment.setFileUploader(this)
                    } else {
                        intent = createGetContentIntent(primaryMimeType)
                        fragment = LoungeDialogs.currentActivity?.fragmentManager
                                ?.findFragmentByTag(HostFragment.LIFECYCLE_FRAGMENT_TAG) as HostFragment
                        fragment.setFileUploader(this)
                    }

                    startActivityWithFragment(fragment, intent)
                    return
                }
                "selectVideo" -> {
                    val intent: Intent
                    val fragment: HostFragment
                    if (PermissionHelper.hasPermission(context, WebViewPermission.CAMERA)) {
                        // Video capture gets no EXTRA_OUTPUT and leaves cameraImagePath null, so
                        // its result comes back only through intent.data.
                        cameraIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                        if ("filesystem" == "camcorder") {
                            intent = cameraIntent
                        } else {
                            intent = createChooser(cameraIntent)
                            intent.putExtra(Intent.EXTRA_INTENT, createGetContentIntent(primaryMimeType))
                        }
                        fragment = LoungeDialogs.currentActivity?.fragmentManager
                                ?.findFragmentByTag(HostFragment.LIFECYCLE_FRAGMENT_TAG) as HostFragment
                        fragment.setFileUploader(this)
                    } else {
                        intent = createGetContentIntent(primaryMimeType)
                        fragment = LoungeDialogs.currentActivity?.fragmentManager
                                ?.findFragmentByTag(HostFragment.LIFECYCLE_FRAGMENT_TAG) as HostFragment
                        fragment.setFileUploader(this)
                    }

                    startActivityWithFragment(fragment, intent)
                    return
                }
            }
        }

        openDefaultChooser()
    }

    fun createCameraIntent(): Intent {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var cameraImageUri: Uri

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            log.debug("createCameraIntent start nougat")
            val inDir = context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
            uploadUri = null
            // The name is the current time in milliseconds plus .jpg. The camera app creates the
            // file, not this code.
            cameraImagePath = inDir.absolutePath + File.separator + System.currentTimeMillis() + ".jpg"
            val file = File(cameraImagePath)
            cameraImageUri = FileProvider.getUriForFile(context!!, context!!.packageName + ".navergame.provider", file)
        } else {
            log.debug("createCameraIntent start nougat")
            var externalDirectory: File? = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

            // Without the STORAGE spec, the parent of the app's external files directory is used
            // instead of the public DCIM folder.
            if (!PermissionHelper.hasPermission(context, WebViewPermission.STORAGE)) {
                val externalFilesDir: File? = context!!.getExternalFilesDir(null)
                externalDirectory = externalFilesDir?.parentFile
            }

            val mediaStorageDir = File(externalDirectory!!.absolutePath + File.separator + "browser-photos")
            mediaStorageDir.mkdirs()
            uploadUri = null
            cameraImagePath = mediaStorageDir.absolutePath + File.separator + System.currentTimeMillis() + ".jpg"
            cameraImageUri = Uri.fromFile(File(cameraImagePath!!))
        }

        // Both branches end here, so uploadUri always refers to the path just stored in
        // cameraImagePath.
        uploadUri = cameraImageUri
        log.debug("createCameraIntent end path=$cameraImageUri")
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
        return intent
    }

    fun openDefaultChooser() {
        val fragment = LoungeDialogs.currentActivity?.fragmentManager
                ?.findFragmentByTag(HostFragment.LIFECYCLE_FRAGMENT_TAG)
        val hostFragment = fragment as HostFragment
        hostFragment.setFileUploader(this)

        startActivityWithFragment(hostFragment, createChooserIntent())
    }
}
