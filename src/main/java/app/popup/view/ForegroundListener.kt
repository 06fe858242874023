/*
 * Implemented by activities to hear app foreground and background changes.
 */
package app.popup.view

interface ForegroundListener {
    fun onForeground()
    fun onBackground()
}
