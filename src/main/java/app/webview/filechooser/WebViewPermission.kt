/*
 * Lists the permission groups the WebView features can ask for. Each one carries its grant and
 * deny message resources and a request code, all returned through the PermissionSpec getters.
 */
package app.webview.filechooser

import app.permission.PermissionSpec
import android.Manifest
import com.navercorp.nng.android.sdk.R

/**
 * Request codes 101, 102 and 103 differ from each other and from the 128 that the file uploader
 * uses for picker results.
 */
enum class WebViewPermission(
    private val permissions: Array<String>,
    private val grantMessageId: Int,
    private val denyMessageId: Int,
    private val requestCode: Int
) : PermissionSpec {

    /**
     * Also includes READ_EXTERNAL_STORAGE. This spec decides whether WebViewFileUploader offers
     * capture entries.
     */
    CAMERA(
            arrayOf(android.Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
            R.string.common_permission_webview_grant_camera,
            R.string.common_permission_webview_deny_camera,
            101
    ),

    MIC(
            arrayOf(Manifest.permission.RECORD_AUDIO),
            R.string.common_permission_webview_grant_mic,
            R.string.common_permission_webview_deny_mic,
            102
    ),

    STORAGE(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            R.string.common_permission_webview_grant_storage,
            R.string.common_permission_webview_deny_storage,
            103
    );

    override fun getRequiredPermissions(): Array<String> {
        return permissions
    }

    override fun getGrantMessage(): Int {
        return grantMessageId
    }

    override fun getDenyMessage(): Int {
        return denyMessageId
    }

    override fun getRequestCode(): Int {
        return requestCode
    }
}
