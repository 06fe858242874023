/*
 * Static helpers that build, configure and immediately show Android dialogs, plus a Glide image
 * loader. The message helpers funnel down: showMessage goes to showConfirmDialog for a confirm
 * button only. showMessageWithConfirm and showConfirmCancelDialog go to showCustomDialog, which
 * resolves button labels from string resources and applies the cancel policy. Every show method
 * calls show() itself and returns the dialog so callers can dismiss it later.
 */
package app.dialog;

import app.dialog.builder.BoardListDialog;
import app.dialog.builder.ListDialogBuilder;
import app.dialog.builder.MessageDialog;
import app.dialog.builder.PlaceholderDialog;
import app.dialog.builder.SimpleDialogBuilder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.navercorp.nng.android.sdk.R;

import java.util.List;

public class DialogUtils {

    /**
     * Shows an arbitrary view in a translucent themed dialog that a back press cannot cancel. It
     * closes only when code dismisses it, and dismissListener then runs.
     */
    public static Dialog showViewDialog(Activity activity, View view, DialogInterface.OnDismissListener dismissListener) {
        Dialog dialog = new PlaceholderDialog(activity, R.style.Theme_NNG_Android_Translucent);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
        return dialog;
    }

    /**
     * 단순 메시지 표시 (확인 버튼만 존재)
     */
    public static Dialog showMessage(Activity activity, String message) {
        // Passes no title and no confirm listener. Returns null when activity is null, because
        // showConfirmDialog then builds nothing.
        return showConfirmDialog(activity, null, message, null);
    }

    public static Dialog showMessageWithConfirm(Activity activity, String message, DialogInterface.OnClickListener onConfirmListener) {
        // Passes no title and no cancel listener, and goes through showCustomDialog with
        // cancelable true, so a back press cancels.
        return showConfirmCancelDialog(activity, null, message, onConfirmListener, null);
    }

    /**
     * Label arguments are string resource ids resolved with activity.getString, so activity must
     * be non-null here, unlike in showConfirmDialog.
     */
    public static Dialog showCustomDialog(Activity activity, String title, String message, int confirmTextRes, DialogInterface.OnClickListener onConfirmListener, int cancelTextRes, DialogInterface.OnClickListener onCancelListener, DialogInterface.OnCancelListener onCancelCallback, DialogInterface.OnDismissListener dismissListener, boolean isCancelable) {
        SimpleDialogBuilder builder = new SimpleDialogBuilder(activity);
        builder.title = title;
        builder.message = message;
        builder.confirmText = activity.getString(confirmTextRes);
        builder.confirmListener = onConfirmListener;
        builder.cancelText = activity.getString(cancelTextRes);
        builder.cancelListener = onCancelListener;
        builder.dismissListener = dismissListener;

        MessageDialog dialog = builder.build();
        // When not cancelable, back press and outside touch are both ignored and onCancelCallback
        // is never attached. When cancelable, a back press cancels and fires onCancelCallback, and
        // outside touch keeps the dialog's default.
        if (!isCancelable) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            dialog.setCancelable(true);
            dialog.setOnCancelListener(onCancelCallback);
        }

        dialog.show();
        return dialog;
    }

    /**
     * 단순 메시지 표시 (확인 버튼만 존재)
     */
    public static Dialog showConfirmDialog(Activity activity, String title, String message,
                                           DialogInterface.OnClickListener onConfirmListener)
    {
        Dialog dialog = null;
        int confirmTextRes = R.string.common_dialog_confirm;

        // A null activity skips building and showing, so callers must handle a null return.
        if(activity != null)
        {
            SimpleDialogBuilder builder = new SimpleDialogBuilder(activity);
            builder.title = title;
            builder.message = message;
            builder.confirmText = builder.activity.getResources().getString(confirmTextRes);
            builder.confirmListener = onConfirmListener;

            dialog = builder.build();
            dialog.show();
        }

        return dialog;
    }

    public static Dialog showConfirmCancelDialog(Activity activity, String title, String message,
                                                 DialogInterface.OnClickListener onConfirmListener, DialogInterface.OnClickListener onCancelListener)
    {
        int confirmTextRes = R.string.common_dialog_confirm;
        int cancelTextRes = R.string.common_dialog_cancel;
        DialogInterface.OnCancelListener onCancelCallback = null;
        DialogInterface.OnDismissListener dismissListener = null;
        boolean isCancelable = true;
        // The dialog is always cancelable.
        return showCustomDialog(activity, title, message, confirmTextRes, onConfirmListener, cancelTextRes, onCancelListener, onCancelCallback, dismissListener, isCancelable);
    }

    public static Dialog showListDialog(Activity activity, String title, List<ListDialogBuilder.ListItem> items,
                                        String selectedText, View.OnClickListener onItemClickListener,
                                        DialogInterface.OnDismissListener dismissListener)
    {
        ListDialogBuilder builder = new ListDialogBuilder(activity);
        builder.title = title;
        // Copies the given items into the builder's list; a null list makes addAll throw
        // NullPointerException.
        builder.items.addAll(items);
        // The selected text is carried in the builder's description field.
        builder.description = selectedText;
        builder.itemClickListener = onItemClickListener;
        builder.dismissListener = dismissListener;

        BoardListDialog dialog = builder.build();
        // Unlike the message dialogs, both a back press and a touch outside close the list.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
        return dialog;
    }

    public static void loadImage(Activity activity, String imageUrl, ImageView target, boolean gifAnimate)
    {
        // A null URL leaves the target untouched.
        if(imageUrl != null)
        {
            // The match ignores case and finds ".gif" anywhere, so "x.GIF?s=1" animates when
            // gifAnimate is true. Otherwise the image is loaded as a still bitmap.
            if(gifAnimate && imageUrl.toLowerCase().contains(".gif"))
                Glide.with(activity).load(imageUrl).asGif().into(target);
            else
                Glide.with(activity).load(imageUrl).asBitmap().into(target);
        }
    }
}
