package app.sdk.lib.internal.core.popup.web

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The wrapper a hosted view is shown in, filling its parent.
 */
object ContainerLayout {

    class PopupContainer(context: Context) : FrameLayout(context)

    val layoutParams: ViewGroup.LayoutParams
        get() = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
}
