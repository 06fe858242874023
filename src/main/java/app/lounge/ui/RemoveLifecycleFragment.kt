/*
 * Undoes AddLifecycleFragmentAction: finds the hidden fragment by its tag and removes it, and does
 * nothing when none is attached.
 */
package app.lounge.ui

import android.app.Activity
import app.lounge.ui.LoungeDialogs.FragmentDialogHost

class RemoveLifecycleFragment(
    private val activity: Activity
) : () -> Unit {

    override fun invoke() {
        val fm = activity.fragmentManager
        // Rebinds the shared manager first, as AddLifecycleFragmentAction does.
        FragmentDialogHost.fragmentManager = fm

        val frag = fm.findFragmentByTag("LIFECYCLE_PERMISSION_FRAGMENT_TAG")
        if (frag != null) {
            FragmentDialogHost.fragmentManager.beginTransaction().remove(frag).commitAllowingStateLoss()
        }
    }
}
