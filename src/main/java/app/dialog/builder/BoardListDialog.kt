/*
 * Builds a full-screen list dialog from ListDialogBuilder.ListItem entries. populateItems wires up
 * the close controls and the title, then inflates one row per item into the nng_dlg_item_list
 * container using the create* helpers. Header and divider entries become separators that can't be
 * clicked. Normal and icon entries become clickable rows that call the caller's listener and then
 * dismiss the dialog. populateItems looks views up by id, so the dialog's content view must be set
 * before it runs.
 */
package app.dialog.builder

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.tracking.Analytics
import app.tracking.ClickEvent
import app.tracking.SceneEvent
import com.navercorp.nng.android.sdk.R

public class BoardListDialog(context: Context) :
    FullscreenDialog(context) {
    /**
     * populateItems sets this field, and because it is lateinit, reading it before then throws.
     */
    lateinit var listItems: LinearLayout

    /**
     * Inflates a header row, where divider decides whether the line above the text is shown, so a
     * header in first position has no line on top.
     */
    fun createTextItem(divider: Boolean, text: String): View {
        val inflater = LayoutInflater.from(context)
        val view: View
        view = inflater.inflate(R.layout.common_dialog_listitem_bold_layout, null, false)
        view.findViewById<View>(R.id.text_divider).visibility =
            if (divider) View.VISIBLE else View.GONE
        val textView = view.findViewById<TextView>(R.id.text)
        textView.text = text
        return view
    }


    fun populateItems(
        items: List<ListDialogBuilder.ListItem>,
        title: String?,
        selected: String?,
        clickListener: View.OnClickListener
    ) {

        // Tapping the outer root view closes the dialog, but only the close button also logs an
        // analytics event.
        findViewById<FrameLayout>(R.id.root_view).setOnClickListener { dismiss() }
        findViewById<View>(R.id.title_close).setOnClickListener {
            dismiss()
            Analytics.logEvent(ClickEvent.BOARD_LIST_CLOSE)
        }

        //Set dialog title
        val titleView = findViewById<TextView>(R.id.title_view)
        titleView.setText(title)
        titleView.setVisibility(if (title.isNullOrEmpty()) View.GONE else View.VISIBLE)

        // Wraps the caller's listener so that every row click runs it first and then dismisses,
        // passing the clicked view through unchanged.
        val itemClickListener =
            View.OnClickListener { view ->
                clickListener.onClick(view)
                dismiss()
            }

        listItems = findViewById(R.id.nng_dlg_item_list)

        for (i in items.indices) {
            val item = items[i]
            when (item.type) {
                // Example: [BOLD "A", NORMAL "x", DIVIDER "", NORMAL "y"] yields header A with no
                // line, row x, a divider view, then row y; an empty-text entry at index 0 adds
                // nothing.
                ListDialogBuilder.ListItem.ItemType.BOLD, ListDialogBuilder.ListItem.ItemType.DIVIDER -> if (!item.text.isNullOrEmpty()) {
                    listItems.addView(createTextItem(i != 0, item.text))
                } else if (i != 0) {
                    listItems.addView(createDividerView())
                }

                ListDialogBuilder.ListItem.ItemType.NORMAL, ListDialogBuilder.ListItem.ItemType.ICON -> {
                    val tv = createItemView()
                    tv.setText(item.text)
                    tv.setOnClickListener(itemClickListener)
                    // Selection is matched by text against `selected`, not by item type. Rows
                    // with equal text are all selected and bold.
                    tv.setSelected(item.text == selected)
                    tv.typeface =
                        if (!tv.isSelected) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
                    listItems.addView(tv)
                }

                else -> {}
            }
        }
    }

    fun createItemView(): TextView {
        val inflater = LayoutInflater.from(context)
        return inflater.inflate(R.layout.common_dialog_listitem_layout, null, false) as TextView
    }

    fun createDividerView(): View {
        val inflater = LayoutInflater.from(context)
        return inflater.inflate(R.layout.common_dialog_listitem_divider_layout, null, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Analytics.logEvent(SceneEvent.BOARD_LIST)

        val window = window
        if (window != null) {
            val params = window.attributes
            params?.windowAnimations = R.style.SelectorDialog_Animation
            window.attributes = params
        }
    }
}
