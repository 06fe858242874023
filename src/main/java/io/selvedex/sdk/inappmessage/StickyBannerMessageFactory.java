/*
 * Builds a full-width, title-less dialog pinned to the top or bottom edge. With HTML,
 * contentInfo.buildContent supplies the view. Otherwise a single-line TextView is built from the
 * ContentsText JSON and the message's background colour, with a tap handler bound to the first
 * button. Either way the window does not dim.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import io.selvedex.sdk.domain.model.DfnInAppMessage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A one-line banner at the top or bottom of the screen that leaves the activity usable. A tap runs
 * the first button's action, or just closes the banner when there is none.
 */
public class StickyBannerMessageFactory implements InAppMessageFactory {
  private final ContentInfo contentInfo;

  public StickyBannerMessageFactory(ContentInfo contentInfo) {
    this.contentInfo = contentInfo;
  }

  @Override
  public Dialog create(Activity activity, DfnInAppMessage message) {
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    String html = message.getHtml();
    if (html != null && !html.isEmpty()) {
      dialog.setContentView(contentInfo.buildContent(activity, dialog, message));
    } else {
      JSONObject text = contentInfo.json(message.getContentsText());
      TextView banner = new TextView(activity);
      // Shows the title and falls back to body only when title is absent; a title that is present
      // but empty shows empty text.
      banner.setText(text.optString("title", text.optString("body")));
      banner.setSingleLine(true);
      banner.setEllipsize(TextUtils.TruncateAt.END);
      banner.setTextColor(ContentInfo.parseColor(text.optString("color"), Color.BLACK));
      banner.setBackgroundColor(ContentInfo.parseColor(message.getBgColor(), Color.WHITE));
      banner.setPadding(contentInfo.dp(16), contentInfo.dp(12), contentInfo.dp(16), contentInfo.dp(12));
      JSONArray buttons = contentInfo.buttons(message);
      // optJSONObject(0) is null for an empty buttons array, and the tap handler uses that null to
      // only dismiss.
      JSONObject first = buttons.optJSONObject(0);
      banner.setOnClickListener(v -> {
        if (first != null) {
          contentInfo.onButton(activity, dialog, message, first);
        } else {
          dialog.dismiss();
        }
      });
      dialog.setContentView(banner);
    }
    Window window = dialog.getWindow();
    // Any position other than "top", including a missing option, pins the banner to the bottom.
    String position = contentInfo.json(message.getStickyBannerOption()).optString("position", "bottom");
    window.setGravity("top".equals(position) ? Gravity.TOP : Gravity.BOTTOM);
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    // FLAG_NOT_TOUCH_MODAL passes touches outside the banner to the activity, and clearing
    // FLAG_DIM_BEHIND keeps the activity undimmed.
    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    return dialog;
  }
}
