/*
 * Keeps the fetched in-app campaigns in five SQLite tables and decides which campaign an event
 * should show. replaceAll turns each campaign into one InAppMessage row plus child rows in
 * Triggers, AvailableTime and Image, all keyed by CampaignId. query rebuilds DfnInAppMessage
 * objects from those rows. findTriggered runs every eligibility check in one SQL query against
 * those rows and the CurrentFrequency counters; countShow raises the counters after a showing and
 * resetSessionCounts clears part of them. Image downloads go through getImageUrls and then
 * setImagePath, which fills ImagePathString for rows that still have no file.
 */
package io.selvedex.sdk.inappmessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import io.selvedex.sdk.domain.model.DfnInAppMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the rows of InAppMessageDatabase: campaigns from the server's JSON, messages for
 * display, trigger matching and the shown counts in CurrentFrequency.
 */
public class InAppMessageDao {
  /**
   * The order matters: replaceAll clears only the first four tables, so CurrentFrequency, placed
   * last, survives a refresh; deleteAll clears all five.
   */
  private static final String[] TABLES = {"InAppMessage", "Triggers", "AvailableTime", "Image", "CurrentFrequency"};

  private final InAppMessageDatabase database;

  public InAppMessageDao(InAppMessageDatabase database) {
    this.database = database;
  }

  /**
   * Replaces every campaign with the fetched ones in one transaction. Shown counts are kept for the
   * campaigns that remain. On a bad campaign nothing changes.
   */
  public void replaceAll(JSONArray campaigns) throws JSONException {
    // All deletes and inserts share one transaction. A JSONException from any campaign skips
    // setTransactionSuccessful, so endTransaction in the finally block rolls back to the old
    // campaigns.
    SQLiteDatabase db = database.getWritableDatabase();
    db.beginTransaction();
    try {
      for (int i = 0; i < 4; i++) {
        db.delete(TABLES[i], null, null);
      }
      for (int i = 0; i < campaigns.length(); i++) {
        insertCampaign(db, campaigns.getJSONObject(i));
      }
      // Drops the counters of campaigns the new feed no longer has; counters of campaigns still
      // present keep their session, user and period counts.
      db.execSQL("DELETE FROM CurrentFrequency WHERE CampaignId NOT IN (SELECT CampaignId FROM InAppMessage)");
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Only campaign_id is required, because getString throws when it is missing. Absent nested
   * objects become empty ones through object(), so their optInt fields read 0 and the orientation
   * flags default to true. Nested JSON that is never queried is stored as its JSON text.
   */
  private static void insertCampaign(SQLiteDatabase db, JSONObject c) throws JSONException {
    String id = c.getString("campaign_id");
    JSONObject bg = object(c, "bg_style");
    JSONObject contents = object(c, "contents");
    JSONObject close = object(c, "default_close_button");
    JSONObject cap = object(c, "frequency_cap");
    JSONObject period = object(cap, "for_period");
    ContentValues v = new ContentValues();
    v.put("CampaignId", id);
    v.put("PortraitAvailable", c.optBoolean("portrait_available", true) ? 1 : 0);
    v.put("LandscapeAvailable", c.optBoolean("landscape_available", true) ? 1 : 0);
    v.put("ExternalAttr", text(c.optJSONObject("external_attr")));
    v.put("TimezoneOffset", c.optInt("timezone_offset"));
    v.put("TimezoneType", string(c, "timezone_type"));
    v.put("Type", string(c, "type"));
    v.put("Layout", string(c, "layout"));
    v.put("html", string(c, "html"));
    v.put("BgStyleBgColor", string(bg, "bg_color"));
    v.put("BgStyleOverlayColor", string(bg, "overlay_color"));
    v.put("ContentsText", text(contents.optJSONObject("text")));
    v.put("ContentsButtons", text(contents.optJSONArray("buttons")));
    v.put("DefaultCloseButtonColor", string(close, "color"));
    v.put("DefaultCloseButtonBgColor", string(close, "bg_color"));
    v.put("StickyBannerOption", text(c.optJSONObject("sticky_banner_option")));
    v.put("ScrollableImageOption", text(c.optJSONObject("scrollable_image_option")));
    v.put("FrequencyCapPerSession", cap.optInt("per_session"));
    v.put("FrequencyCapPerUser", cap.optInt("per_user"));
    v.put("FrequencyCapForPeriodInMinutes", period.optInt("in_minutes"));
    v.put("FrequencyCapForPeriodPerPeriod", period.optInt("per_period"));
    v.put("StartDateTime", c.optLong("start_datetime"));
    v.put("EndDateTime", c.optLong("end_datetime"));
    v.put("LastUpdatedTime", c.optLong("last_updated_time"));
    v.put("UnavailableDay", text(c.optJSONArray("unavailable_day")));
    v.put("UnavailableTime", c.optInt("unavailable_time"));
    v.put("ExtConfig", text(c.optJSONObject("ext_config")));
    // CONFLICT_REPLACE means a second campaign with the same id in one feed replaces the earlier
    // InAppMessage row.
    db.insertWithOnConflict("InAppMessage", null, v, SQLiteDatabase.CONFLICT_REPLACE);

    JSONArray triggers = array(c, "triggers");
    for (int i = 0; i < triggers.length(); i++) {
      JSONObject t = triggers.getJSONObject(i);
      ContentValues row = new ContentValues();
      row.put("CampaignId", id);
      row.put("Type", string(t, "type"));
      row.put("EventName", string(t, "event_name"));
      row.put("Priority", t.optInt("priority"));
      db.insert("Triggers", null, row);
    }
    JSONArray times = array(c, "available_time");
    for (int i = 0; i < times.length(); i++) {
      JSONObject t = times.getJSONObject(i);
      ContentValues row = new ContentValues();
      row.put("CampaignId", id);
      row.put("Day", string(t, "day"));
      row.put("StartMin", t.optInt("start_min"));
      row.put("EndMin", t.optInt("end_min"));
      db.insert("AvailableTime", null, row);
    }
    JSONArray images = array(c, "images");
    for (int i = 0; i < images.length(); i++) {
      JSONObject image = images.getJSONObject(i);
      ContentValues row = new ContentValues();
      row.put("CampaignId", id);
      row.put("Orientation", string(image, "orientation"));
      row.put("Url", string(image, "url"));
      // A new image starts with no local file and IsFirstShow 1, so getImageUrls picks its URL up
      // for download.
      row.putNull("ImagePathString");
      row.put("ClickAction", text(image.optJSONObject("click_action")));
      row.put("IsFirstShow", 1);
      db.insert("Image", null, row);
    }
  }

  /** Every campaign, in the order the server sent them. */
  public List<DfnInAppMessage> getAll() {
    return query(null, null);
  }

  /**
   * Returns null when no campaign has this id.
   */
  public DfnInAppMessage get(String campaignId) {
    List<DfnInAppMessage> found = query("CampaignId=?", new String[] {campaignId});
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * Builds one DfnInAppMessage per InAppMessage row in rowid order, which is insertion order. Each
   * message loads its triggers highest priority first, and its images with no ORDER BY. Every
   * message costs two extra queries, and a null selection returns every row.
   */
  private List<DfnInAppMessage> query(String selection, String[] args) {
    SQLiteDatabase db = database.getReadableDatabase();
    List<DfnInAppMessage> messages = new ArrayList<>();
    try (Cursor cursor = db.query("InAppMessage", null, selection, args, null, null, "rowid")) {
      while (cursor.moveToNext()) {
        ContentValues row = new ContentValues();
        // Copies the whole row by column name, so DfnInAppMessage reads the columns it needs
        // itself.
        DatabaseUtils.cursorRowToContentValues(cursor, row);
        String[] id = {row.getAsString("CampaignId")};
        List<DfnInAppMessage.Trigger> triggers = new ArrayList<>();
        try (Cursor t = db.query("Triggers", null, "CampaignId=?", id, null, null, "Priority DESC")) {
          while (t.moveToNext()) {
            triggers.add(new DfnInAppMessage.Trigger(t.getString(t.getColumnIndexOrThrow("Type")),
                t.getString(t.getColumnIndexOrThrow("EventName")), t.getInt(t.getColumnIndexOrThrow("Priority"))));
          }
        }
        List<DfnInAppMessage.Image> images = new ArrayList<>();
        try (Cursor i = db.query("Image", new String[] {"Orientation", "Url", "ImagePathString", "ClickAction"}, "CampaignId=?", id,
            null, null, null)) {
          while (i.moveToNext()) {
            images.add(new DfnInAppMessage.Image(i.getString(0), i.getString(1), i.getString(2), i.getString(3)));
          }
        }
        messages.add(new DfnInAppMessage(row, triggers, images));
      }
    }
    return messages;
  }

  /** The image URLs that have no downloaded file yet. */
  public List<String> getImageUrls() {
    List<String> urls = new ArrayList<>();
    // DISTINCT makes a URL shared by several Image rows come back once; setImagePath then updates
    // all of those rows together.
    try (Cursor cursor = database.getReadableDatabase().rawQuery(
        "SELECT DISTINCT Url FROM Image WHERE ImagePathString IS NULL AND Url IS NOT NULL", null)) {
      while (cursor.moveToNext()) {
        urls.add(cursor.getString(0));
      }
    }
    return urls;
  }

  /** Points every Image row of this URL at its downloaded file, not yet shown. */
  public void setImagePath(String url, String path) {
    database.getWritableDatabase().execSQL("UPDATE Image SET ImagePathString = ?, IsFirstShow = 1 WHERE Url = ?",
        new Object[] {path, url});
  }

  /**
   * The campaign with the highest-priority trigger for this event that is inside its start and end
   * time (0 = open), under its session and user caps (0 = unlimited), under its period cap (at most
   * PerPeriod shows in the group that started at FrequencyLastGroupStartTime, until InMinutes have
   * passed; 0 = unlimited) and available in this orientation ("portrait" or "landscape"), or null.
   * Its time rules are read in the campaign's local time: the device's zone (deviceOffsetMin) when
   * TimezoneType is "device", otherwise UTC plus TimezoneOffset minutes. It shows inside one of its
   * AvailableTime rows (Day "MON".."SUN", StartMin to EndMin inclusive, minutes of the day; no rows
   * = any time), not on a day of its UnavailableDay JSON array and not in an hour h whose bit
   * (1 << h) is set in UnavailableTime.
   */
  public String findTriggered(String category, String eventName, long now, int deviceOffsetMin, String orientation) {
    // LocalMin is minutes since the epoch in the campaign's local time: now / 60000 plus
    // deviceOffsetMin or TimezoneOffset. Epoch day 0 was a Thursday, so the day string starts at
    // THU, LocalMin / 1440 % 7 picks the day and LocalMin % 1440 gives the minute of the day.
    // Example: LocalMin 6360 gives index 4, substr from 13, "MON", minute 600 (10:00, hour bit 1
    // << 10). For the period clause, take InMinutes 60, PerPeriod 2 and a group started at T with
    // count 2: at T + 30 min the campaign fails, and at T + 60 min it passes again. The LEFT JOIN
    // keeps never-shown campaigns, whose null counters count as zero.
    String sql = "SELECT m.CampaignId FROM (SELECT *, CAST(? AS INTEGER) / 60000 + CASE TimezoneType WHEN 'device'"
        + " THEN CAST(? AS INTEGER) ELSE IFNULL(TimezoneOffset, 0) END AS LocalMin FROM InAppMessage) m"
        + " JOIN Triggers t ON t.CampaignId = m.CampaignId"
        + " LEFT JOIN CurrentFrequency f ON f.CampaignId = m.CampaignId"
        + " WHERE t.Type = ? AND t.EventName = ?"
        + " AND (IFNULL(m.StartDateTime, 0) = 0 OR m.StartDateTime <= ?)"
        + " AND (IFNULL(m.EndDateTime, 0) = 0 OR m.EndDateTime >= ?)"
        + " AND (IFNULL(m.FrequencyCapPerSession, 0) = 0 OR IFNULL(f.CurrentFrequencyCapPerSession, 0) < m.FrequencyCapPerSession)"
        + " AND (IFNULL(m.FrequencyCapPerUser, 0) = 0 OR IFNULL(f.CurrentFrequencyCapPerUser, 0) < m.FrequencyCapPerUser)"
        + " AND (IFNULL(m.FrequencyCapForPeriodPerPeriod, 0) = 0 OR f.CampaignId IS NULL"
        + " OR ? - f.FrequencyLastGroupStartTime >= m.FrequencyCapForPeriodInMinutes * 60000"
        + " OR f.FrequencyLastGroupCount < m.FrequencyCapForPeriodPerPeriod)"
        + " AND CASE ? WHEN 'landscape' THEN m.LandscapeAvailable ELSE m.PortraitAvailable END = 1"
        + " AND (NOT EXISTS (SELECT 1 FROM AvailableTime a WHERE a.CampaignId = m.CampaignId)"
        + " OR EXISTS (SELECT 1 FROM AvailableTime a WHERE a.CampaignId = m.CampaignId"
        + " AND a.Day = substr('THUFRISATSUNMONTUEWED', 1 + 3 * (m.LocalMin / 1440 % 7), 3)"
        + " AND m.LocalMin % 1440 BETWEEN a.StartMin AND a.EndMin))"
        + " AND IFNULL(m.UnavailableDay, '') NOT LIKE '%\"' || substr('THUFRISATSUNMONTUEWED', 1 + 3 * (m.LocalMin / 1440 % 7), 3) || '\"%'"
        + " AND (IFNULL(m.UnavailableTime, 0) >> (m.LocalMin % 1440 / 60)) & 1 = 0"
        + " ORDER BY t.Priority DESC LIMIT 1";
    // The same millisecond value fills the LocalMin, start, end and period placeholders; args
    // follow the order of the ? marks in sql.
    String time = String.valueOf(now);
    String[] args = {time, String.valueOf(deviceOffsetMin), category, eventName, time, time, time, orientation};
    try (Cursor cursor = database.getReadableDatabase().rawQuery(sql, args)) {
      // Only the top row is read; the result is null when no campaign qualifies.
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  /**
   * Counts one showing of the campaign for this session, for the user and for its period group,
   * which starts again at now once the campaign's period has passed, and marks its images shown.
   */
  public void countShow(String campaignId, long now) {
    SQLiteDatabase db = database.getWritableDatabase();
    ContentValues row = new ContentValues();
    row.put("CampaignId", campaignId);
    row.put("CurrentFrequencyCapPerSession", 0);
    row.put("CurrentFrequencyCapPerUser", 0);
    row.put("FrequencyLastGroupStartTime", now);
    row.put("FrequencyLastGroupCount", 0);
    // CONFLICT_IGNORE creates a zeroed counter row, with its group starting at now, only when the
    // campaign has none, so the UPDATE below always finds a row.
    db.insertWithOnConflict("CurrentFrequency", null, row, SQLiteDatabase.CONFLICT_IGNORE);
    // periodOver is inlined twice and needs now and campaignId each time, hence six arguments in
    // order. SQLite evaluates each SET expression on the old row values, so the count CASE still
    // sees the old group start. Example: InMinutes 60, group start T, count 2: a show at T + 70
    // min sets start to now and count to 1, while a show at T + 20 min makes the count 3. On a
    // first show the elapsed time is 0, so the count becomes 1 either way.
    String periodOver = "? - FrequencyLastGroupStartTime >= IFNULL((SELECT FrequencyCapForPeriodInMinutes FROM InAppMessage"
        + " WHERE CampaignId = ?), 0) * 60000";
    db.execSQL("UPDATE CurrentFrequency SET CurrentFrequencyCapPerSession = CurrentFrequencyCapPerSession + 1,"
        + " CurrentFrequencyCapPerUser = CurrentFrequencyCapPerUser + 1,"
        + " FrequencyLastGroupStartTime = CASE WHEN " + periodOver + " THEN ? ELSE FrequencyLastGroupStartTime END,"
        + " FrequencyLastGroupCount = CASE WHEN " + periodOver + " THEN 1 ELSE FrequencyLastGroupCount + 1 END"
        + " WHERE CampaignId = ?", new Object[] {now, campaignId, now, now, campaignId, campaignId});
    // After a showing, the campaign's images are no longer first shows.
    db.execSQL("UPDATE Image SET IsFirstShow = 0 WHERE CampaignId = ?", new Object[] {campaignId});
  }

  /**
   * Zeroes only the per-session counts of every campaign, so session caps start over while the
   * user and period counts stay.
   */
  public void resetSessionCounts() {
    database.getWritableDatabase().execSQL("UPDATE CurrentFrequency SET CurrentFrequencyCapPerSession = 0");
  }

  /**
   * Unlike replaceAll, this also empties CurrentFrequency, all in one transaction.
   */
  public void deleteAll() {
    SQLiteDatabase db = database.getWritableDatabase();
    db.beginTransaction();
    try {
      for (String table : TABLES) {
        db.delete(table, null, null);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * A missing or non-object value gives an empty object, so callers can chain opt reads without
   * null checks.
   */
  private static JSONObject object(JSONObject json, String key) {
    JSONObject value = json.optJSONObject(key);
    return value == null ? new JSONObject() : value;
  }

  /**
   * A missing or non-array value gives an empty array, so the insert loops simply run zero times.
   */
  private static JSONArray array(JSONObject json, String key) {
    JSONArray value = json.optJSONArray(key);
    return value == null ? new JSONArray() : value;
  }

  /**
   * Returns null for a missing key or a JSON null; any other value goes through optString, which
   * turns numbers and booleans into their text.
   */
  private static String string(JSONObject json, String key) {
    return json.isNull(key) ? null : json.optString(key);
  }

  /**
   * Gives the compact JSON text of an object or array, or null so the column stays NULL.
   */
  private static String text(Object json) {
    return json == null ? null : json.toString();
  }
}
