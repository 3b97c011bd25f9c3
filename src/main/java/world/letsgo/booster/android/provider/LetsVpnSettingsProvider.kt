/*
 * Exposes one key/value settings table in a local SQLite database through a ContentProvider.
 * onCreate opens the read and write handles and registers the settings URIs. Reads, deletes and
 * updates then filter by key = ? using the caller's selectionArgs and ignore the selection string.
 * Update acts as an upsert under the class lock: it checks for the key through query and then
 * either updates the row or inserts a new one. If opening failed, the handles stay null and calls
 * return null, 0 or -1 instead of throwing.
 */
package world.letsgo.booster.android.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteFullException
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.os.Build
import app.logging.AppLogger
import app.log.DebugLog
import app.log.Logger2

class LetsVpnSettingsProvider : ContentProvider() {

    private var readDb: SQLiteDatabase? = null
    private var writeDb: SQLiteDatabase? = null
    private var uriMatcher: UriMatcher? = null

    companion object {
        private const val URI_SETTINGS = 1
        val TAG = LetsVpnSettingsProvider::class.java.simpleName
    }

    /**
     * Used with strict query builders, so a projection naming any other column, including id, is
     * rejected.
     */
    private var projectionMap = hashMapOf(
        Pair("key","key"),
        Pair("intValue","intValue"),
        Pair("stringValue","stringValue")
    )


    /**
     * Settings DB Helper
     * @param context Context
     * @param name String?
     * @param factory CursorFactory?
     * @param version Int
     */
    private inner class SettingsDbHelper(
        context: Context?,
        name: String?,
        factory: SQLiteDatabase.CursorFactory?,
        version: Int
    ) : SQLiteOpenHelper(context, name, factory, version) {

        // The unique constraint on key keeps at most one row per setting, which the key-based
        // update and delete rely on.
        private val createTableSql = "create table if not exists settings" +
                "(id integer primary key autoincrement," +
                "key text not null unique," +
                "intValue integer," +
                "stringValue text)"

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(createTableSql)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            //do nothing
        }
    }

    /**
     * Returns the new row id, or -1 from the platform insert on failure. It returns null when the
     * database is not open, or when values is null on Android R and later.
     */
    private fun insertSettings(uri: Uri, values: ContentValues?): Long? {
        var rtn: Long? = null
        if (uriMatcher?.match(uri) != URI_SETTINGS) {
            throw IllegalArgumentException("Unsupported URI: $uri")
        }

        // Locks on the class object, the same lock update holds, so a nested call from update
        // re-enters without blocking.
        synchronized(LetsVpnSettingsProvider::class.java) {
            val qb: SQLiteQueryBuilder = SQLiteQueryBuilder()
            qb.isStrict = true
            qb.tables = "settings"
            qb.projectionMap = projectionMap
            writeDb?.let {
                // SQLiteQueryBuilder.insert exists only from API 30, so older releases fall back
                // to the plain database insert.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    values?.run {
                        rtn = qb.insert(it, this)
                    }
                } else {
                    rtn = it.insert("settings", null, values)
                }
            }
        }
        return rtn
    }


    /**
     * Reuses query, so the selection parameter is ignored and selectionArgs must supply the key
     * for the single placeholder. Any matching row makes the result true.
     */
    private fun hasKey(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Boolean {
        synchronized(this) {
            val cursor = query(uri, null, "key = ?",
                selectionArgs, null
            )
            var rtn = false
            cursor?.use {
                rtn = it.count > 0
            }
            return rtn
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        if (uriMatcher?.match(uri) != URI_SETTINGS) {
            throw IllegalArgumentException("Unsupported URI: $uri")
        }
        val qb = SQLiteQueryBuilder()
        qb.isStrict = true
        qb.tables = "settings"
        qb.projectionMap = projectionMap

        // The query-builder delete is available only from API 29, hence the split by version.
        val rtn = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            writeDb?.let {
                qb.delete(it, "key = ?", selectionArgs)
            }
        }else{
            writeDb?.let {
                it.delete("settings", "key = ?", selectionArgs)
            }
        }
        // Returns the number of rows deleted, or 0 when the database is not open.
        return rtn ?: 0
    }

    override fun getType(uri: Uri): String? {
        if (uriMatcher?.match(uri) != URI_SETTINGS) {
            throw IllegalArgumentException("Unsupported URI: $uri")
        }
        return "world.letsgo.booster.android.provider.LetsVpnSettingsProvider/settings"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // The row id is dropped, so callers always get null rather than a URI for the inserted
        // row.
        insertSettings(uri, values)
        return null
    }

    override fun onCreate(): Boolean {
        val dbHelper = SettingsDbHelper(context, "letsvpn_provider.db", null, 1)
        try {
            readDb = dbHelper.readableDatabase
            writeDb = dbHelper.writableDatabase
        } catch (e: Exception) {
            val p= AppLogger.instance.formatTryCatch("Provider", "LetsVpnSettingsProvider init Unexpected Exception caught: $e")
            Logger2.instance.log(p)
        }
        // Both the bare settings path and any single segment below it map to the same code. A key
        // segment in the URI is accepted but never read.
        uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("world.letsgo.booster.android.provider.LetsVpnSettingsProvider", "settings", URI_SETTINGS)
            addURI("world.letsgo.booster.android.provider.LetsVpnSettingsProvider", "settings/*", URI_SETTINGS)
        }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        if (uriMatcher?.match(uri) != URI_SETTINGS) {
            throw IllegalArgumentException("Unsupported URI: $uri")
        }

        val qb = SQLiteQueryBuilder()
        qb.isStrict = true
        qb.tables = "settings"
        qb.projectionMap = projectionMap

        // Returns null when the database is not open.
        return readDb?.let {
            qb.query(it, projection, "key = ?", selectionArgs, null, null, sortOrder)
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        if (uriMatcher?.match(uri) != URI_SETTINGS) {
            throw IllegalArgumentException("Unsupported URI: $uri")
        }

        // Stays -1 when the write handle is null. Otherwise it holds an updated row count or,
        // after an insert, a row id.
        var rtn: Long = -1
        synchronized(LetsVpnSettingsProvider::class.java) {
            writeDb?.let {
                val hasElement = hasKey(uri, selection, selectionArgs)
                // With selectionArgs naming an existing key, one row is updated and 1 is returned.
                // With an unknown key, a row is inserted and its new id, say 7, is returned
                // instead of a count.
                rtn = if (hasElement) {
                    DebugLog.d(TAG, "SettingsProvider update() hasElement is true ")
                    val qb = SQLiteQueryBuilder()
                    qb.isStrict = true
                    qb.tables = "settings"
                    qb.projectionMap = projectionMap
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        // A null values object yields 0 here, and an SQLiteFullException yields 0
                        // on any version.
                        values?.run {
                            try {
                                qb.update(it, this, "key = ?", selectionArgs).toLong()
                            } catch (e: SQLiteFullException) {
                                0L
                            }
                        }?:0L
                    }else{
                        try {
                            it.update("settings", values, "key = ?", selectionArgs).toLong()
                        } catch (e: SQLiteFullException) {
                            0L
                        }
                    }
                } else {
                    DebugLog.d(TAG, "SettingsProvider update() hasElement is false ")
                    insertSettings(uri, values) ?: -1L
                }
            }
        }
        // Observers are notified after every call that passes the URI check, even when nothing was
        // written.
        context?.contentResolver?.notifyChange(uri, null)
        return rtn.toInt()
    }

}
