/*
 * Builds a title-less dialog whose view comes from contentInfo.buildContent. The dialog is sized
 * to its content, centred, and dims the activity by the alpha of the message's overlay colour.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import io.selvedex.sdk.domain.model.DfnInAppMessage;

/**
 * A centred dialog over the activity, dimmed behind by the message's overlay colour.
 */
public class ModalMessageFactory implements InAppMessageFactory {
  private final ContentInfo contentInfo;

  public ModalMessageFactory(ContentInfo contentInfo) {
    this.contentInfo = contentInfo;
  }

  @Override
  public Dialog create(Activity activity, DfnInAppMessage message) {
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(contentInfo.buildContent(activity, dialog, message));
    Window window = dialog.getWindow();
    window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    window.setGravity(Gravity.CENTER);
    int overlay = ContentInfo.parseColor(message.getOverlayColor(), Color.argb(128, 0, 0, 0));
    // Only the colour's alpha sets the dim amount: the fallback argb(128, 0, 0, 0) gives 128 /
    // 255, about 0.5.
    window.setDimAmount(Color.alpha(overlay) / 255f);
    return dialog;
  }
}
