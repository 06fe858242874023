/*
 * Lifecycle events, each with the owner that raised it. HostFragment and BaseDialog receive or
 * forward these.
 */
package app.popup.view

import androidx.lifecycle.LifecycleOwner

interface LifecycleObserverCallbacks {

    fun onCreate(owner: LifecycleOwner)
    fun onStart(owner: LifecycleOwner)
    fun onResume(owner: LifecycleOwner)
    fun onPause(owner: LifecycleOwner)
    fun onStop(owner: LifecycleOwner)
    fun onDestroy(owner: LifecycleOwner)
}
