package io.selvedex.sdk.domain.model;

import android.content.ContentValues;

import java.util.Collections;
import java.util.List;

/**
 * One in-app message campaign as stored in the InAppMessage table (its columns in {@code row}),
 * with its trigger rows and image URLs. JSON columns are kept as JSON text.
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

  private final ContentValues row;
  private final List<Trigger> triggers;
  private final List<String> imageUrls;

  public DfnInAppMessage(ContentValues row, List<Trigger> triggers, List<String> imageUrls) {
    this.row = row;
    this.triggers = Collections.unmodifiableList(triggers);
    this.imageUrls = Collections.unmodifiableList(imageUrls);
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

  public List<String> getImageUrls() {
    return imageUrls;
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
