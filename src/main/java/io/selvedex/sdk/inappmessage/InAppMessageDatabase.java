/*
 * Keeps the SDK's in-app message campaigns in a local SQLite file, InAppMessage.db, at schema
 * version 2, spread over five tables that each share a CampaignId column. Each table's SQL is held
 * by a TableSchema object that supplies its create and drop statements. onCreate runs all five
 * create statements on a fresh file. onUpgrade rebuilds only the InAppMessage table.
 */
package io.selvedex.sdk.inappmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;

public class InAppMessageDatabase extends SQLiteOpenHelper {

  /**
   * Pairs one table's create and drop statements so the helper can run them through execSQL
   * without writing any table name itself.
   */
  public interface TableSchema {
    String getCreateTableQuery();

    String getDropTableQuery();
  }

  public final TableSchema inAppMessageTable;
  public final TableSchema triggersTable;
  public final TableSchema availableTimeTable;
  public final TableSchema currentFrequencyTable;
  public final TableSchema imageTable;

  public static class InAppMessageTable implements TableSchema {

    @Override
    public String getCreateTableQuery() {
      // CampaignId is UNIQUE here, so a plain insert of a second row with an existing id violates
      // the constraint and fails.
      return "CREATE TABLE IF NOT EXISTS InAppMessage ("
          + "CampaignId TEXT UNIQUE,"
          + "PortraitAvailable INT,"
          + "LandscapeAvailable INT,"
          + "ExternalAttr TEXT,"
          + "TimezoneOffset INT,"
          + "TimezoneType TEXT,"
          + "Type TEXT,"
          + "Layout TEXT,"
          + "html TEXT,"
          + "BgStyleBgColor TEXT,"
          + "BgStyleOverlayColor TEXT,"
          + "ContentsText TEXT,"
          + "ContentsButtons TEXT,"
          + "DefaultCloseButtonColor TEXT,"
          + "DefaultCloseButtonBgColor TEXT,"
          + "StickyBannerOption TEXT,"
          + "ScrollableImageOption TEXT,"
          + "FrequencyCapPerSession INT,"
          + "FrequencyCapPerUser INT,"
          + "FrequencyCapForPeriodInMinutes INT,"
          + "FrequencyCapForPeriodPerPeriod INT,"
          + "StartDateTime INT,"
          + "EndDateTime INT,"
          + "LastUpdatedTime INT,"
          + "UnavailableDay TEXT,"
          + "UnavailableTime INT,"
          + "ExtConfig TEXT)";
    }

    @Override
    public String getDropTableQuery() {
      return "DROP TABLE IF EXISTS InAppMessage";
    }
  }

  public static class TriggersTable implements TableSchema {

    @Override
    public String getCreateTableQuery() {
      // No unique constraint, so a single campaign may have several trigger rows.
      return "CREATE TABLE IF NOT EXISTS Triggers ("
          + "CampaignId TEXT,"
          + "Type TEXT,"
          + "EventName TEXT, "
          + "Priority INT)";
    }

    @Override
    public String getDropTableQuery() {
      return "DROP TABLE IF EXISTS Triggers";
    }
  }

  public static class AvailableTimeTable implements TableSchema {

    @Override
    public String getCreateTableQuery() {
      // Like Triggers, this allows several rows per CampaignId.
      return "CREATE TABLE IF NOT EXISTS AvailableTime ("
          + "CampaignId TEXT,"
          + "Day TEXT,"
          + "StartMin INT,"
          + "EndMin INT)";
    }

    @Override
    public String getDropTableQuery() {
      return "DROP TABLE IF EXISTS AvailableTime";
    }
  }

  public static class CurrentFrequencyTable implements TableSchema {

    @Override
    public String getCreateTableQuery() {
      // CampaignId is UNIQUE, so each campaign has at most one row of counters.
      return "CREATE TABLE IF NOT EXISTS CurrentFrequency ("
          + "CampaignId TEXT UNIQUE,"
          + "CurrentFrequencyCapPerSession INT,"
          + "CurrentFrequencyCapPerUser INT, "
          + "FrequencyLastGroupStartTime INT, "
          + "FrequencyLastGroupCount INT)";
    }

    @Override
    public String getDropTableQuery() {
      return "DROP TABLE IF EXISTS CurrentFrequency";
    }
  }

  public static class ImageTable implements TableSchema {

    @Override
    public String getCreateTableQuery() {
      return "CREATE TABLE IF NOT EXISTS Image ("
          + "CampaignId TEXT,"
          + "Orientation TEXT,"
          + "Url TEXT,"
          + "ImagePathString TEXT,"
          + "ClickAction TEXT,"
          + "IsFirstShow INT)";
    }

    @Override
    public String getDropTableQuery() {
      return "DROP TABLE IF EXISTS Image";
    }
  }

  public InAppMessageDatabase(Context context) {
    // Android calls onCreate only when the file does not exist, and calls onUpgrade when the
    // stored version is lower, for example 1 to 2; the null argument selects the default cursor
    // factory.
    super(context, "InAppMessage.db", null, 2);
    // Assigning these after super is fine because SQLiteOpenHelper opens the file and runs
    // onCreate or onUpgrade only on a later getReadableDatabase or getWritableDatabase call.
    inAppMessageTable = new InAppMessageTable();
    triggersTable = new TriggersTable();
    availableTimeTable = new AvailableTimeTable();
    currentFrequencyTable = new CurrentFrequencyTable();
    imageTable = new ImageTable();
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    // IF NOT EXISTS in every statement means a table that already exists is left as it is instead
    // of raising an error.
    sqLiteDatabase.execSQL(inAppMessageTable.getCreateTableQuery());
    sqLiteDatabase.execSQL(triggersTable.getCreateTableQuery());
    sqLiteDatabase.execSQL(availableTimeTable.getCreateTableQuery());
    sqLiteDatabase.execSQL(currentFrequencyTable.getCreateTableQuery());
    sqLiteDatabase.execSQL(imageTable.getCreateTableQuery());
    AbxLog.d("InAppMessage Database onCreate", true);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The base implementation throws, so opening a file whose stored version is higher than 2
    // fails.
    super.onDowngrade(db, oldVersion, newVersion);
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    // Only InAppMessage is dropped and recreated, so its rows are lost, while the other four
    // tables keep their rows and their existing columns.
    try {
      sqLiteDatabase.execSQL(inAppMessageTable.getDropTableQuery());
      sqLiteDatabase.execSQL(inAppMessageTable.getCreateTableQuery());
      AbxLog.d("InAppMessage Database onUpgrade", true);
    } catch (Exception e) {
      AbxLog.e("InAppMessage Database onUpgrade failed!", true);
    }
  }
}
