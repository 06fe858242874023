package io.selvedex.sdk.domain.model;

import android.content.ContentValues;

import java.util.Collections;
import java.util.List;

/**
 * One in-app message campaign as stored in the InAppMessage table (its columns in {@code row}),
 * with its trigger and image rows. JSON columns are kept as JSON text.
 */
public class DfnInAppMessage {

  /** A Triggers row: the event category ("custom", "abx"), the event name and the priority. */
  public static class Trigger {
    public final String type;
    public final String eventName;
    public final int priority;

    public Trigger(String type, String eventName, int priority) {
      this.type = type;
      this.eventName = eventName;
      this.priority = priority;
    }
  }

  /**
   * An Image row: "portrait" or "landscape", the URL, the downloaded file (null until downloaded)
   * and the click action as JSON text {type, url}, like a button's action.
   */
  public static class Image {
    public final String orientation;
    public final String url;
    public final String path;
    public final String clickAction;

    public Image(String orientation, String url, String path, String clickAction) {
      this.orientation = orientation;
      this.url = url;
      this.path = path;
      this.clickAction = clickAction;
    }
  }

  private final ContentValues row;
  private final List<Trigger> triggers;
  private final List<Image> images;

  public DfnInAppMessage(ContentValues row, List<Trigger> triggers, List<Image> images) {
    this.row = row;
    this.triggers = Collections.unmodifiableList(triggers);
    this.images = Collections.unmodifiableList(images);
  }

  public String getCampaignId() {
    return row.getAsString("CampaignId");
  }

  /** "modal", "full_screen" or "sticky_banner". */
  public String getType() {
    return row.getAsString("Type");
  }

  public String getLayout() {
    return row.getAsString("Layout");
  }

  public String getHtml() {
    return row.getAsString("html");
  }

  public String getBgColor() {
    return row.getAsString("BgStyleBgColor");
  }

  public String getOverlayColor() {
    return row.getAsString("BgStyleOverlayColor");
  }

  /** JSON text {title, body, color}. */
  public String getContentsText() {
    return row.getAsString("ContentsText");
  }

  /** JSON text [{id, text, text_color, bg_color, action:{type, url}}]. */
  public String getContentsButtons() {
    return row.getAsString("ContentsButtons");
  }

  public String getDefaultCloseButtonColor() {
    return row.getAsString("DefaultCloseButtonColor");
  }

  public String getDefaultCloseButtonBgColor() {
    return row.getAsString("DefaultCloseButtonBgColor");
  }

  /** JSON text {position: "top" | "bottom"}. */
  public String getStickyBannerOption() {
    return row.getAsString("StickyBannerOption");
  }

  public int getFrequencyCapPerSession() {
    return intOf("FrequencyCapPerSession");
  }

  public int getFrequencyCapPerUser() {
    return intOf("FrequencyCapPerUser");
  }

  public long getStartDateTime() {
    return longOf("StartDateTime");
  }

  public long getEndDateTime() {
    return longOf("EndDateTime");
  }

  public long getLastUpdatedTime() {
    return longOf("LastUpdatedTime");
  }

  public List<Trigger> getTriggers() {
    return triggers;
  }

  public List<Image> getImages() {
    return images;
  }

  private int intOf(String column) {
    Integer value = row.getAsInteger(column);
    return value == null ? 0 : value;
  }

  private long longOf(String column) {
    Long value = row.getAsLong(column);
    return value == null ? 0L : value;
  }
}
