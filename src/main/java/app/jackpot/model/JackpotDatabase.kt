/*
 * Keeps Jackpot events waiting to be sent in one SQLite table, each row a Gson-serialized map plus
 * a sending flag. A send takes three steps: selectSendingLogs flags every row and returns the
 * parseable ones in id order, the caller sends them, then deleteSendingLogs removes the flagged
 * rows. Rows inserted in between keep sending = 0 and wait for the next round. Access goes through
 * one shared instance whose methods all lock it, so they never interleave with each other.
 */
package app.jackpot.model

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.annotation.VisibleForTesting
import app.config.client.log.Logger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy

/**
 * 전송 대기 중인 Jackpot 로그를 저장하는 DB. Each row holds one event map as JSON.
 */
class JackpotDatabase private constructor(context: Context) :
        SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT never reuses a deleted row's id, so ordering by _id gives insertion order.
        db.execSQL("CREATE TABLE $TABLE ($COL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$COL_LOG TEXT NOT NULL, $COL_SENDING INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A schema version change drops every pending log instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    @Synchronized
    fun insert(events: Map<String, Any>): Long {
        val values = ContentValues()
        values.put(COL_LOG, gson.toJson(events))
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return writableDatabase.insert(TABLE, null, values)
    }

    /**
     * Marks every row (including rows left marked by a failed send) as sending and returns them
     * in insertion order.
     */
    @Synchronized
    fun selectSendingLogs(): List<Map<String, Any>> {
        val db = writableDatabase
        val values = ContentValues()
        values.put(COL_SENDING, 1)
        // Flagging happens before the query, so the query sees every row present when the call
        // began.
        db.update(TABLE, values, null, null)
        val logs = ArrayList<Map<String, Any>>()
        val broken = ArrayList<Long>()
        db.query(TABLE, arrayOf(COL_ID, COL_LOG), "$COL_SENDING = ?", arrayOf("1"), null, null, "$COL_ID ASC").use { cursor ->
            while (cursor.moveToNext()) {
                try {
                    // A row whose JSON reads as null, or fails to parse, is collected as broken
                    // rather than returned.
                    val log: Map<String, Any>? = gson.fromJson(cursor.getString(1), MapTypeToken().type)
                    if (log != null) logs.add(log) else broken.add(cursor.getLong(0))
                } catch (e: Exception) {
                    logger.error(e)
                    broken.add(cursor.getLong(0))
                }
            }
        }
        // Broken rows are deleted after the cursor closes. Otherwise they would be flagged and
        // re-read on every round without ever being sent.
        for (id in broken) {
            db.delete(TABLE, "$COL_ID = ?", arrayOf(id.toString()))
        }
        return logs
    }

    /**
     * Deletes only the rows selectSendingLogs marked; rows inserted during the send stay.
     */
    @Synchronized
    fun deleteSendingLogs(): Int = writableDatabase.delete(TABLE, "$COL_SENDING = ?", arrayOf("1"))

    @Synchronized
    fun count(): Int = writableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE", null).use { cursor ->
        if (cursor.moveToFirst()) cursor.getInt(0) else 0
    }

    companion object {
        private const val DB_NAME = "jackpot_log.db"
        private const val DB_VERSION = 1
        private const val TABLE = "jackpot_log"
        private const val COL_ID = "_id"
        private const val COL_LOG = "log"
        private const val COL_SENDING = "sending"
        private val logger = Logger.create("JackpotDatabase")

        // Numbers keep their type through the DB: integers come back as Long, not Double.
        private val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

        /**
         * Created once, under the companion's lock, from the application context, so a passed
         * activity is not held.
         */
        private var instance: JackpotDatabase? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): JackpotDatabase =
                instance ?: JackpotDatabase(context.applicationContext).also { instance = it }

        @VisibleForTesting
        @JvmStatic
        @Synchronized
        fun reset() {
            // Closes the helper before dropping it, so the next getInstance opens a fresh one.
            instance?.close()
            instance = null
        }
    }
}
