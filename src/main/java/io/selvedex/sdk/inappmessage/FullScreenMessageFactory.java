/*
 * Shows an in-app message as a full-screen dialog with no title bar, filled with the content
 * ContentInfo builds.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;

import io.selvedex.sdk.domain.model.DfnInAppMessage;

/**
 * A dialog that fills the whole screen.
 */
public class FullScreenMessageFactory implements InAppMessageFactory {
  private final ContentInfo contentInfo;

  public FullScreenMessageFactory(ContentInfo contentInfo) {
    this.contentInfo = contentInfo;
  }

  @Override
  public Dialog create(Activity activity, DfnInAppMessage message) {
    // The dialog exists before the content is built because the close mark and buttons need this
    // dialog to dismiss it.
    Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    dialog.setContentView(contentInfo.buildContent(activity, dialog, message));
    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    return dialog;
  }
}
