package app.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.SparseArray
import androidx.core.content.ContextCompat
import app.lounge.ui.AddLifecycleFragmentAction
import app.lounge.ui.RemoveLifecycleFragment

/**
 * Checks and asks runtime permissions. A request goes through the hidden permission fragment, and
 * its result comes back through HostFragment.onRequestPermissionsResult.
 */
object PermissionHelper {

    /**
     * Callbacks waiting for a permission result, keyed by request code.
     */
    private val pending = SparseArray<(Boolean) -> Unit>()

    /**
     * True only when every permission of the spec is granted; false for a null context.
     */
    fun hasPermission(context: Context?, spec: PermissionSpec): Boolean {
        if (context == null) {
            return false
        }
        return spec.requiredPermissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Answers at once when already granted. Otherwise registers the spec, keeps the callback and
     * asks from the hidden permission fragment once it is created.
     */
    fun request(activity: Activity, spec: PermissionSpec, callback: (Boolean) -> Unit) {
        if (hasPermission(activity, spec)) {
            callback(true)
            return
        }
        PermissionSpec.PermissionRequestRegistry.specs.put(spec.requestCode, spec)
        pending.put(spec.requestCode, callback)
        AddLifecycleFragmentAction(activity) { fragment ->
            fragment.requestPermissions(spec.requiredPermissions, spec.requestCode)
        }.invoke()
    }

    /**
     * Hands the result to the callback kept for requestCode, once, and removes the permission
     * fragment. An unknown code does nothing.
     */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, grantResults: IntArray) {
        val callback = pending.get(requestCode) ?: return
        pending.remove(requestCode)
        RemoveLifecycleFragment(activity).invoke()
        callback(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }
}
