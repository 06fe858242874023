/*
 * Attaches a hidden HostFragment whose LifecycleFragmentObserver hands the fragment to body at
 * onCreate, after pointing the shared FragmentDialogHost.fragmentManager at this activity's
 * manager.
 */
package app.lounge.ui

import android.app.Activity
import android.app.Fragment
import app.lounge.ui.LoungeDialogs.FragmentDialogHost
import app.popup.view.HostFragment
import kotlin.jvm.internal.Ref

class AddLifecycleFragmentAction(
    private val activity : Activity,
    private val body : (Fragment) -> Unit
) : () -> Unit {
    override fun invoke() {
        FragmentDialogHost.fragmentManager = activity.fragmentManager
        val permissionFragment = Ref.ObjectRef<HostFragment>()
        permissionFragment.element = HostFragment()
        val observer = LifecycleFragmentObserver(body, permissionFragment)
        permissionFragment.element.listeners.add(observer)
        // RemoveLifecycleFragment finds the fragment by this same tag, and commitAllowingStateLoss
        // lets the commit go through after state is saved.
        FragmentDialogHost.fragmentManager.beginTransaction()
            .add(permissionFragment.element, "LIFECYCLE_PERMISSION_FRAGMENT_TAG")
            .hide(permissionFragment.element)
            .commitAllowingStateLoss()
    }
}
