/*
 * Base view holder whose subclasses bind one model of type VM.
 */
package app.feed.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<VM>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(vm: VM)
}
