/*
 * Lifecycle observer that only reacts to onCreate, handing the HostFragment to the callback, and
 * every other lifecycle event is ignored.
 */
package app.lounge.ui

import android.app.Fragment
import androidx.lifecycle.LifecycleOwner
import app.popup.view.HostFragment
import app.popup.view.LifecycleObserverCallbacks
import kotlin.jvm.internal.Ref

class LifecycleFragmentObserver (
    private val callback : (Fragment) -> Unit,
    private val fragmentRef : Ref.ObjectRef<HostFragment>
) : LifecycleObserverCallbacks {
    /**
     * callback receives the host fragment.
     */
    override fun onCreate(owner: LifecycleOwner) {
        // The Ref is read here, not at construction, so it sees the fragment
        // AddLifecycleFragmentAction stored before registering this observer.
        callback(fragmentRef.element);
    }

    override fun onStart(owner: LifecycleOwner) {

    }

    override fun onResume(owner: LifecycleOwner) {

    }

    override fun onPause(owner: LifecycleOwner) {

    }

    override fun onStop(owner: LifecycleOwner) {

    }

    override fun onDestroy(owner: LifecycleOwner) {

    }
}
