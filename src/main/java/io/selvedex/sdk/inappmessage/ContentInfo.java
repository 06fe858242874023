/*
 * Builds the body of an in-app message dialog and handles taps on it. buildContent either puts the
 * message's html in a WebView or stacks a close mark, one image matching the orientation, title,
 * body and buttons; taps on the image or a button go through onButton, which reports the click to
 * observers and the event log, dismisses the dialog and may open a link. Malformed JSON or colors
 * fall back to empty objects and default colors instead of failing.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.selvedex.sdk.a.InAppMessageClickPostingObservable;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.ControllerHolder;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.q.ActionEvent;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the three message factories share: the screen density, the message content (its html, or
 * its title, body and buttons) and what a button does.
 */
public class ContentInfo {
  public final Context appContext;
  /**
   * Read once at construction, so dp results keep the density of the context given then.
   */
  public final float density;

  public ContentInfo(Context appContext) {
    this.appContext = appContext;
    this.density = appContext.getResources().getDisplayMetrics().density;
  }

  /**
   * Converts dp to pixels, rounding to nearest: with density 2.75, dp(16) is 44 and dp(8) is 22.
   */
  public int dp(int value) {
    return Math.round(value * density);
  }

  /** "landscape" or "portrait", as the context's configuration is now. */
  public static String orientation(Context context) {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
  }

  /**
   * A WebView with the message's html, or a column with a close mark, the downloaded image of the
   * activity's orientation (a tap runs its click action as a button's action runs), title, body and
   * buttons.
   */
  public View buildContent(Activity activity, Dialog dialog, DfnInAppMessage message) {
    // Defaults to white when the color is missing or unparsable; the html path uses it too.
    int background = parseColor(message.getBgColor(), Color.WHITE);
    String html = message.getHtml();
    // An empty html string counts as no html, so the native layout is built instead.
    if (html != null && !html.isEmpty()) {
      WebView webView = new WebView(activity);
      webView.setBackgroundColor(background);
      webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
      return webView;
    }
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(background);
    layout.setPadding(dp(16), dp(8), dp(16), dp(16));

    TextView close = new TextView(activity);
    close.setText("\u00d7");
    close.setTextSize(24);
    close.setGravity(Gravity.END);
    close.setTextColor(parseColor(message.getDefaultCloseButtonColor(), Color.BLACK));
    close.setBackgroundColor(parseColor(message.getDefaultCloseButtonBgColor(), Color.TRANSPARENT));
    // The close mark only dismisses; unlike buttons it posts no click and logs no event.
    close.setOnClickListener(v -> dialog.dismiss());
    layout.addView(close);

    for (DfnInAppMessage.Image image : message.getImages()) {
      // Only images already downloaded (non-null path) and matching the current orientation
      // qualify, and break keeps just the first match; with no match no image is shown.
      if (image.path != null && orientation(activity).equals(image.orientation)) {
        ImageView view = new ImageView(activity);
        view.setImageBitmap(BitmapFactory.decodeFile(image.path));
        view.setAdjustViewBounds(true);
        // The click action is wrapped as {action: ...} so onButton reads it like a button spec; a
        // null clickAction becomes an empty object, whose missing type onButton treats as close.
        JSONObject tap = new JSONObject(Collections.singletonMap("action", json(image.clickAction)));
        view.setOnClickListener(v -> onButton(activity, dialog, message, tap));
        layout.addView(view);
        break;
      }
    }

    JSONObject text = json(message.getContentsText());
    // Title and body share one color from the contents text, black by default; a missing title or
    // body becomes empty text.
    int textColor = parseColor(text.optString("color"), Color.BLACK);
    TextView title = new TextView(activity);
    title.setText(text.optString("title"));
    title.setTextSize(20);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextColor(textColor);
    layout.addView(title);
    TextView body = new TextView(activity);
    body.setText(text.optString("body"));
    body.setTextColor(textColor);
    body.setPadding(0, dp(8), 0, dp(8));
    layout.addView(body);

    JSONArray buttons = buttons(message);
    for (int i = 0; i < buttons.length(); i++) {
      JSONObject spec = buttons.optJSONObject(i);
      if (spec == null) {
        continue;
      }
      Button button = new Button(activity);
      button.setText(spec.optString("text"));
      button.setTextColor(parseColor(spec.optString("text_color"), Color.BLACK));
      button.setBackgroundColor(parseColor(spec.optString("bg_color"), Color.LTGRAY));
      button.setOnClickListener(v -> onButton(activity, dialog, message, spec));
      layout.addView(button);
    }
    return layout;
  }

  /**
   * Tells the click observers, logs the click and closes the message; a deeplink or url action
   * then opens its address.
   */
  public void onButton(Activity activity, Dialog dialog, DfnInAppMessage message, JSONObject button) {
    JSONObject action = button.optJSONObject("action");
    // A missing action or type means close; isNull is checked first so a JSON null url stays null
    // rather than becoming text.
    String actionType = action == null ? "close" : action.optString("type", "close");
    String actionUrl = action == null || action.isNull("url") ? null : action.optString("url");
    HashMap<String, Object> click = new HashMap<>();
    click.put("campaign_id", message.getCampaignId());
    click.put("type", message.getType());
    click.put("button_id", button.optString("id"));
    click.put("action_type", actionType);
    click.put("action_url", actionUrl);
    // Observers hear of the click before it is logged and before the dialog closes.
    InAppMessageClickPostingObservable.Holder.instance.post(click);
    HashMap<String, Object> properties = new HashMap<>();
    properties.put("campaign_id", message.getCampaignId());
    properties.put("button_id", button.optString("id"));
    ControllerHolder.Holder.instance.logEvent(new ActionEvent("abx", "in_app_message_click", properties, 0, 0));
    // Dismissing comes before any activity starts, so the dialog closes for every action type,
    // including ones that open nothing.
    dialog.dismiss();
    // Only deeplink and url actions with a non-empty url open anything; if no app handles the
    // address, the error is logged and the tap ends there.
    if (("deeplink".equals(actionType) || "url".equals(actionType)) && actionUrl != null && !actionUrl.isEmpty()) {
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)));
      } catch (ActivityNotFoundException e) {
        AbxLog.e("No activity for in-app message action " + actionUrl, e, true);
      }
    }
  }

  public JSONArray buttons(DfnInAppMessage message) {
    try {
      String buttons = message.getContentsButtons();
      // Null buttons give an empty array, as does malformed JSON after it is logged.
      return buttons == null ? new JSONArray() : new JSONArray(buttons);
    } catch (JSONException e) {
      AbxLog.e("Bad in-app message buttons", e, true);
      return new JSONArray();
    }
  }

  public JSONObject json(String text) {
    try {
      return text == null ? new JSONObject() : new JSONObject(text);
    } catch (JSONException e) {
      AbxLog.e("Bad in-app message content", e, true);
      return new JSONObject();
    }
  }

  public static int parseColor(String color, int fallback) {
    try {
      // An invalid color string makes Color.parseColor throw IllegalArgumentException, which
      // returns the fallback.
      return color == null || color.isEmpty() ? fallback : Color.parseColor(color);
    } catch (IllegalArgumentException e) {
      return fallback;
    }
  }
}
