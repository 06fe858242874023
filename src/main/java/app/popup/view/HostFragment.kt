/*
 * A framework Fragment that gives its host a lifecycle and forwards its events to registered
 * LifecycleObserverCallbacks. Its registry moves before the listeners on the way up and after them
 * on the way down, so listeners see the owner already started or still active. It passes activity
 * results to an optional file uploader and sends permission results for registered request codes
 * to PermissionHelper.
 */
package app.popup.view

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.lounge.ui.LoungeDialogs
import app.permission.PermissionHelper
import app.permission.PermissionSpec

class HostFragment : Fragment(), LifecycleOwner {

    companion object {
        const val LIFECYCLE_FRAGMENT_TAG = "LIFECYCLE_FRAGMENT_TAG"
    }

    private var fileUploader: PermissionHelper.ActivityResultListener? = null
    /**
     * Called in insertion order for every lifecycle event and emptied on destroy, so listeners
     * must register again for a new fragment.
     */
    val listeners = ArrayList<LifecycleObserverCallbacks>()
    private val lifecycleRegistry = LifecycleRegistry(this)

    fun setFileUploader(fileUploader: PermissionHelper.ActivityResultListener?) {
        this.fileUploader = fileUploader
    }


    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        listeners.forEach {
            it.onCreate(this)
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        listeners.forEach {
            it.onStart(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        fileUploader?.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        listeners.forEach {
            it.onResume(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // On the way down the listeners run before the registry changes state, while the owner
        // still reports its earlier state.
        listeners.forEach {
            it.onPause(this)
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onStop() {
        super.onStop()
        listeners.forEach {
            it.onStop(this)
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onDestroy() {
        super.onDestroy()
        listeners.forEach {
            it.onDestroy(this)
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // Cleared after ON_DESTROY so that the destroyed fragment no longer references any
        // listener.
        listeners.clear()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        var handled = false
        // The registry's specs are copied into a list by index before the request codes are
        // compared.
        val size = PermissionSpec.PermissionRequestRegistry.specs.size()
        val specs = ArrayList<PermissionSpec>()
        for (index in 0 until size) {
            specs.add(PermissionSpec.PermissionRequestRegistry.specs.valueAt(index))
        }
        // A request counts as handled when any registered spec has the same code. Duplicate codes
        // make no difference because the loop stops at the first match.
        for(spec in specs) {
            if (requestCode == spec.requestCode) {
                handled = true
                break;
            }
        }
         if (handled) {
            // currentActivity must be set here, because the !! throws when it is null. The
            // permissions array is not passed on.
            PermissionHelper.onRequestPermissionsResult(
                LoungeDialogs.currentActivity!!,
                requestCode,
                grantResults
                )
        } else {
             super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
