/*
 * Keeps one DayRecord per date in a single local SQLite table, opened lazily through a shared
 * helper. Every public call goes through db(), which runs init first, so callers need not call
 * init themselves. Rows are written whole with replace-on-conflict. They are read back through
 * read(), which maps NULL columns to null and the 1/0 flags to booleans. month() finds rows by
 * date-string prefix, so it relies on the zero-padded keys TimeUtils produces.
 */
package com.melvira.dailycheckin.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 基于 SQLite 的打卡记录存储。
 *
 * 约束：单表 `records`，主键 `date`（YYYY-MM-DD），仅本地存储。
 */
object RecordsDb {

    private const val DB_NAME = "daily_checkin.db"
    private const val DB_VERSION = 1
    private const val TABLE = "records"

    /**
     * Created at most once per process and then reused by every call.
     */
    private var helper: Helper? = null

    fun init(context: Context) {
        // The outer check skips locking once the helper exists, and the inner check stops two
        // threads that both passed it from creating two helpers.
        if (helper == null) {
            synchronized(this) {
                if (helper == null) {
                    // Keeps the application context, so the object does not hold on to a
                    // shorter-lived context passed in.
                    helper = Helper(context.applicationContext)
                }
            }
        }
    }

    private fun db(context: Context): SQLiteDatabase {
        init(context)
        // Reads also use the writable handle. The first open creates the file and runs onCreate.
        return helper!!.writableDatabase
    }

    /** 读取单日记录，无则返回 null。 */
    fun get(context: Context, date: String): DayRecord? {
        // The date primary key allows at most one matching row, so only the first is read.
        db(context).query(
            TABLE,
            null,
            "date = ?",
            arrayOf(date),
            null, null, null,
        ).use { c ->
            if (c.moveToFirst()) return read(c)
        }
        return null
    }

    /** 读取指定月份（"YYYY-MM" 前缀匹配）所有记录，日期升序。 */
    fun month(context: Context, monthPrefix: String): Map<String, DayRecord> {
        val res = mutableMapOf<String, DayRecord>()
        // The trailing % turns LIKE into a prefix match, so a monthKey selects each dateKey of
        // that month. mutableMapOf keeps insertion order, so the ascending sort survives in the
        // returned map.
        db(context).query(
            TABLE,
            null,
            "date LIKE ?",
            arrayOf("$monthPrefix%"),
            null, null,
            "date ASC",
        ).use { c ->
            while (c.moveToNext()) {
                val r = read(c)
                res[r.date] = r
            }
        }
        return res
    }

    /**
     * Writes every column, and CONFLICT_REPLACE removes any existing row for the date first, so
     * fields the caller left at defaults overwrite stored values.
     */
    fun upsert(context: Context, record: DayRecord) {
        val cv = ContentValues().apply {
            put("date", record.date)
            put("inTime", record.inTime)
            put("inTs", record.inTs)
            put("inDistance", record.inDistance)
            // Flags are stored as 1/0, and read() treats only 1 as true.
            put("inForce", if (record.inForce) 1 else 0)
            put("outTime", record.outTime)
            put("outTs", record.outTs)
            put("outDistance", record.outDistance)
            put("outForce", if (record.outForce) 1 else 0)
        }
        db(context).insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun delete(context: Context, date: String) {
        db(context).delete(TABLE, "date = ?", arrayOf(date))
    }

    /** 清空所有打卡记录。 */
    fun clear(context: Context) {
        // A null where-clause deletes every row but keeps the table.
        db(context).delete(TABLE, null, null)
    }

    // ── 内部辅助 ───────────────────────────────────────────────────────

    private fun read(c: Cursor): DayRecord = DayRecord(
        date = c.getString(c.getColumnIndexOrThrow("date")),
        inTime = c.getStringOrNull("inTime"),
        inTs = c.getLong(c.getColumnIndexOrThrow("inTs")),
        inDistance = c.getFloatOrNull("inDistance"),
        inForce = c.getInt(c.getColumnIndexOrThrow("inForce")) == 1,
        outTime = c.getStringOrNull("outTime"),
        outTs = c.getLong(c.getColumnIndexOrThrow("outTs")),
        outDistance = c.getFloatOrNull("outDistance"),
        outForce = c.getInt(c.getColumnIndexOrThrow("outForce")) == 1,
    )

    private fun Cursor.getStringOrNull(column: String): String? {
        val i = getColumnIndexOrThrow(column)
        return if (isNull(i)) null else getString(i)
    }

    /**
     * The isNull check keeps a NULL distance distinct from 0, since getFloat on NULL yields 0.
     */
    private fun Cursor.getFloatOrNull(column: String): Float? {
        val i = getColumnIndexOrThrow(column)
        return if (isNull(i)) null else getFloat(i)
    }

    /**
     * onCreate runs only when the database file does not exist yet.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE $TABLE (
                    date TEXT PRIMARY KEY,
                    inTime TEXT,
                    inTs INTEGER NOT NULL DEFAULT 0,
                    inDistance REAL,
                    inForce INTEGER NOT NULL DEFAULT 0,
                    outTime TEXT,
                    outTs INTEGER NOT NULL DEFAULT 0,
                    outDistance REAL,
                    outForce INTEGER NOT NULL DEFAULT 0
                )
            """.trimIndent(),
            )
        }

        /**
         * This is empty, so raising DB_VERSION would leave the existing schema and rows as they
         * are.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
