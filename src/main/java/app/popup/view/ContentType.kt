/*
 * Names the popup content kinds, with UNKNOWN for any unmatched type.
 */
package app.popup.view

enum class ContentType {
    BANNER,
    WEBVIEW,
    UNKNOWN;

    companion object
}
