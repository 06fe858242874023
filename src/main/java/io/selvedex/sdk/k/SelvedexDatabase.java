/*
 * SQLite helper for two tables. Events is a queue of JSON strings keyed by an autoincrementing Id;
 * ActionHistory is keyed by HistoryId. Events are read oldest first with selectEvents and removed
 * with deleteEventsUpTo once sent, so Id order is the queue order. History rows are upserted whole
 * and read newest first, with optional type filtering and paging.
 */
package io.selvedex.sdk.k;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.domain.model.ActionHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the analytics part: events waiting for upload and the action history.
 */
public class SelvedexDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "selvedex.db";
    /**
     * Raising this version makes onUpgrade run, and that discards all stored data.
     */
    private static final int DB_VERSION = 1;

    public SelvedexDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses them, which ORDER BY Id and the Id <=
        // lastId deletion rely on.
        db.execSQL("CREATE TABLE Events (Id INTEGER PRIMARY KEY AUTOINCREMENT, Json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE ActionHistory (HistoryId TEXT PRIMARY KEY, ActionType TEXT, Timestamp INTEGER,"
                + " Data TEXT, IsSynced INTEGER, Token TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate: both tables are dropped, losing pending events and history, and
        // onCreate rebuilds them empty.
        db.execSQL("DROP TABLE IF EXISTS Events");
        db.execSQL("DROP TABLE IF EXISTS ActionHistory");
        onCreate(db);
    }

    // ---- events

    public void insertEvent(String json) {
        ContentValues values = new ContentValues();
        values.put("Json", json);
        getWritableDatabase().insert("Events", null, values);
    }

    public int eventCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM Events", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * The oldest events, as {id, json} pairs in the order they were stored.
     */
    public List<String[]> selectEvents(int limit) {
        List<String[]> events = new ArrayList<>();
        // Ordering by Id returns the oldest stored events first, at most limit of them.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT Id, Json FROM Events ORDER BY Id LIMIT ?",
                new String[]{String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                events.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        }
        return events;
    }

    public void deleteEventsUpTo(long lastId) {
        // Removes every event with an Id at or below lastId, such as the last id of a sent batch,
        // in one statement.
        getWritableDatabase().delete("Events", "Id <= ?", new String[]{String.valueOf(lastId)});
    }

    public void clearEvents() {
        getWritableDatabase().delete("Events", null, null);
    }

    // ---- action history

    public void upsertHistory(ActionHistory history) {
        ContentValues values = new ContentValues();
        values.put("HistoryId", history.getHistoryId());
        values.put("ActionType", history.getActionType());
        values.put("Timestamp", history.getTimestamp());
        values.put("Data", history.getData());
        values.put("IsSynced", history.isSynced() ? 1 : 0);
        values.put("Token", history.getToken());
        // CONFLICT_REPLACE overwrites an existing row with the same HistoryId, every column
        // included.
        getWritableDatabase().insertWithOnConflict("ActionHistory", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Newest first; null or empty types mean all types; a negative limit means no paging.
     */
    public List<ActionHistory> queryHistory(List<String> actionTypes, int skip, int limit) {
        // Builds one ? per action type. Example: types [a, b], skip 20, limit 10 give "... WHERE
        // ActionType IN (?,?) ORDER BY Timestamp DESC LIMIT ? OFFSET ?" with args [a, b, "10",
        // "20"]. When limit is negative, skip is ignored.
        StringBuilder sql = new StringBuilder("SELECT HistoryId, ActionType, Timestamp, Data, IsSynced, Token FROM ActionHistory");
        List<String> args = new ArrayList<>();
        if (actionTypes != null && !actionTypes.isEmpty()) {
            sql.append(" WHERE ActionType IN (");
            for (int i = 0; i < actionTypes.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
                args.add(actionTypes.get(i));
            }
            sql.append(")");
        }
        sql.append(" ORDER BY Timestamp DESC");
        if (limit >= 0) {
            sql.append(" LIMIT ? OFFSET ?");
            args.add(String.valueOf(limit));
            args.add(String.valueOf(skip));
        }
        List<ActionHistory> histories = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                histories.add(new ActionHistory(cursor.getString(0), cursor.getString(1), cursor.getLong(2),
                        cursor.getString(3), cursor.getInt(4) == 1, cursor.getString(5)));
            }
        }
        return histories;
    }

    /**
     * Returns the number of rows deleted. A null token leaves Token out of the match, so rows with
     * any Token, NULL included, are deleted; otherwise Token must match too.
     */
    public int deleteHistory(String token, String historyId, long timestamp) {
        if (token == null) {
            return getWritableDatabase().delete("ActionHistory", "HistoryId = ? AND Timestamp = ?",
                    new String[]{historyId, String.valueOf(timestamp)});
        }
        return getWritableDatabase().delete("ActionHistory", "HistoryId = ? AND Timestamp = ? AND Token = ?",
                new String[]{historyId, String.valueOf(timestamp), token});
    }

    public void deleteHistoryOfToken(String token) {
        getWritableDatabase().delete("ActionHistory", "Token = ?", new String[]{token});
    }

    public void clearSyncedHistory() {
        // upsertHistory stores IsSynced as 1 or 0, so this removes exactly the synced rows.
        getWritableDatabase().delete("ActionHistory", "IsSynced = 1", null);
    }

    public void clearHistory() {
        getWritableDatabase().delete("ActionHistory", null, null);
    }
}
