/*
 * Shows the current lounge dialog if one exists, and otherwise does nothing.
 */
package app.lounge.ui

object ShowCurrentPopupAction : () -> Unit {
    override fun invoke() {
        LoungeDialogs.currentDialog?.show()
    }
}
