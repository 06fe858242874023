/*
 * Collects the title, message, button labels and listeners in public fields. build() inflates the
 * simple layout into a MessageDialog, binds its views and fills them. Empty parts are hidden
 * rather than shown blank, and the window is dimmed at 0.8.
 */
package app.dialog.builder;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.navercorp.nng.android.sdk.R;

public class SimpleDialogBuilder {
    public Activity activity;

    public String title;
    public String message;
    public String cancelText;
    public DialogInterface.OnClickListener cancelListener;
    public String confirmText;
    public DialogInterface.OnClickListener confirmListener;

    public DialogInterface.OnDismissListener dismissListener;

    public SimpleDialogBuilder(Activity activity)
    {
        this.activity = activity;
    }

    public MessageDialog build()
    {
        MessageDialog dialog = new MessageDialog(this.activity);

        LayoutInflater inflater = LayoutInflater.from(this.activity);
        // The decor root view is passed only so that the layout's root params resolve. With
        // attachToRoot false, the view stays out of the activity window.
        final View dialogRoot = inflater.inflate(R.layout.common_dialog_simple_layout, (ViewGroup) activity.getWindow().getDecorView().getRootView(), false);

        dialog.setContentView(dialogRoot);
        // titleView, contentView and buttonContainer are read below only after this call.
        dialog.bindViews();

        dialog.getWindow().setDimAmount(0.8f);

        // one time. same callback
        if(dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }

        // 타이틀 설정 (없을 경우 숨김)
        if(dialog.titleView != null)
        {
            boolean hideTitle = (title == null || title.isEmpty());

            if(!hideTitle)
            {
                dialog.titleView.setText(title);
            }
            else
            {
                dialog.titleView.setVisibility(View.GONE);
            }
        }

        // 콘텐츠 설정
        boolean hideMessage = (message == null || message.isEmpty());
        // With a message, the button row is forced horizontal. Without one, the content view is
        // hidden and the row keeps the orientation from its layout.
        if(!hideMessage)
        {
            dialog.contentView.setText(message);
            dialog.buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        }
        else
        {
            dialog.contentView.setVisibility(View.GONE);
        }

        // 버튼 설정
        dialog.setButtons(cancelText, cancelListener, null, null, confirmText, confirmListener);

        return dialog;
    }

}
