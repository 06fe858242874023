/*
 * Collects a title, items, description text and listeners in public fields. build() inflates the
 * list layout into a BoardListDialog and hands those values to populateItems. It then sizes the
 * window to fill the screen, anchors it to the bottom and dims it at 0.7.
 */
package app.dialog.builder;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.navercorp.nng.android.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class ListDialogBuilder {
    public Activity activity;

    public String title;
    /**
     * Starts empty so callers can add items before build(). build passes this same list, not a
     * copy.
     */
    public List<ListItem> items = new ArrayList<>();
    public String description = null;
    public View.OnClickListener itemClickListener;
    public DialogInterface.OnDismissListener dismissListener;

    public ListDialogBuilder(Activity activity)
    {
        this.activity = activity;
    }

    public BoardListDialog build()
    {
        BoardListDialog dialog = new BoardListDialog(this.activity);

        LayoutInflater inflater = LayoutInflater.from(this.activity);
        // Inflated with no parent, so the root's own layout_ size attributes are not applied; the
        // window size set below governs instead.
        final View dialogRoot = inflater.inflate(R.layout.common_dialog_list_layout, null, false);

        dialog.setContentView(dialogRoot);

        dialog.populateItems(items, title, description, itemClickListener);
        dialog.getWindow().setDimAmount(0.7f);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // one time. same callback
        if(dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }

        return dialog;
    }

    /**
     * One list row, made of its ItemType and its display text.
     */
    public static class ListItem
    {
        public static enum ItemType {
            BOLD,
            DIVIDER,
            ICON,
            NORMAL,
        }

        public ItemType type;
        public String text;

        public ListItem(ItemType type, String text)
        {
            this.type = type;
            this.text = text;
        }
    }
}
