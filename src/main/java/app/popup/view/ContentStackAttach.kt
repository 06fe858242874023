package app.popup.view

/**
 * Runs the stack's queued transactions once its dialog is attached.
 */
class ContentStackAttach(private val stack: ContentStack) : () -> Unit {
    override fun invoke() {
        stack.attach()
    }
}
