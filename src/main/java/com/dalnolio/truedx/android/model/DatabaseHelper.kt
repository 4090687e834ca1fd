/*
 * Stores one row per colon-stripped ID in the TRUEDX SQLite table, pairing it with a UUID and a
 * device ID. The helper is a process-wide singleton: initInstance must run once before
 * getInstance. insertOrUpdateUUID creates or refreshes a row after the isExistUUID and isExitstID
 * checks, while insertOrUpdateDeviceId and removeDeviceId only update an existing row, so a UUID
 * must be stored first. Every public method strips colons from its ID the same way, so "AA:BB" and
 * "AABB" address the same row.
 */
package com.dalnolio.truedx.android.model

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import android.util.Log

class DatabaseHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    private val TAG = DatabaseHelper::class.java.simpleName


    override fun onCreate(db: SQLiteDatabase) {
        val CREATE_TABLE = "CREATE TABLE TRUEDX (ID TEXT PRIMARY KEY, UUID TEXT, DEVICEID TEXT)"
        db.execSQL(CREATE_TABLE)
    }

    /**
     * Any version change drops the table and recreates it empty, discarding all stored UUIDs and
     * device IDs.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS TRUEDX")
        onCreate(db)
    }

    /**
     * Downgrades are treated as upgrades, so they also wipe the table instead of raising the
     * default downgrade exception.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    fun insertOrUpdateUUID(id: String, uuid: String) {
        // IDs such as "AA:BB:CC" become "AABBCC"; an empty ID stays empty, and the UUID is
        // stripped the same way.
        val mID = if (!TextUtils.isEmpty(id)) id.replace(":", "") else ""
        val mUUID = if (!TextUtils.isEmpty(uuid)) uuid.replace(":", "") else ""
        Log.d(
            TAG,
            "[insertOrUpdateUUID] id = $mID, UUID = $mUUID"
        )

        // Updates when the row already holds a non-empty UUID or a non-empty ID. Only a missing
        // row goes to the insert branch.
        if (isExistUUID(mID) || isExitstID(mID)) {
            Log.d(TAG, "[insertOrUpdateUUID] isExistUUID(check) == true")
            val database = writableDatabase
            val values = ContentValues()
            values.put("UUID", mUUID)
            database.update("TRUEDX", values, "ID = ?", arrayOf<String>(mID))
        } else {
            Log.d(TAG, "[insertOrUpdateUUID] isExistUUID(check) == false")
            val database = writableDatabase
            val values = ContentValues()
            // In this branch isExitstID has already returned false, so the ID column is always
            // set.
            if (!isExitstID(mID)) values.put("ID", mID)
            values.put("UUID", mUUID)
            database.insert("TRUEDX", null, values)
        }

    }

    fun insertOrUpdateDeviceId(id: String, deviceId: String) {
        // Only the ID is colon-stripped; the device ID is stored exactly as given.
        var mID = if (!TextUtils.isEmpty(id)) id.replace(":", "") else ""

        Log.d(
            TAG,
            "[insertOrUpdateDeviceId] id = $mID , deviceId = $deviceId "
        )
        val database = writableDatabase
        val values = ContentValues()
        values.put("DEVICEID", deviceId)
        // Update only: when no row has this ID nothing is written, so insertOrUpdateUUID must have
        // created the row.
        database.update("TRUEDX", values, "ID = ?", arrayOf<String>(mID))
    }

    private fun isExitstID(id: String?): Boolean {
        var mID = if (!TextUtils.isEmpty(id)) id!!.replace(":", "") else ""
        val query = "SELECT * FROM TRUEDX WHERE ID = ?"
        val cursor = readableDatabase.rawQuery(query, arrayOf<String>(mID))
        var result = false
        // ID is the primary key, so at most one row matches; a row whose stored ID is empty counts
        // as absent.
        if (cursor.moveToFirst()) {
            result = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("ID")))
        }
        cursor.close()
        return result
    }

    private fun isExistUUID(id: String?): Boolean {
        var mID = if (!TextUtils.isEmpty(id)) id!!.replace(":", "") else ""
        val query = "SELECT * FROM TRUEDX WHERE ID = ?"
        val cursor = readableDatabase.rawQuery(query, arrayOf<String>(mID))
        var result = false
        if (cursor.moveToFirst()) {
            // A row with a null or empty UUID reports false, so insertOrUpdateUUID falls through
            // to isExitstID.
            result = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("UUID")))
            Log.e(
                TAG,
                "[isExistUUID] result = " + result + ", TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(\"UUID\"))) = " + TextUtils.isEmpty(
                    cursor.getString(cursor.getColumnIndex("UUID"))
                )
            )
        }
        cursor.close()
        return result
    }

    fun getUUID(id: String): String {
        var mUUID = ""
        val mID = if (!TextUtils.isEmpty(id)) id.replace(":", "") else ""

        Log.d(TAG, "[getUUID] id = $mID")
        val query = "SELECT * FROM TRUEDX WHERE ID = ?"
        val cursor = readableDatabase.rawQuery(query, arrayOf<String>(mID))
        Log.d(
            TAG,
            "[getUUID] id = $mID => cursor.columnCount = " + cursor.columnCount + " , cursor.getColumnIndex(\"UUID\") = " + cursor.getColumnIndex(
                "UUID"
            ) + ")}"
        )
        // With no matching row the method returns the empty string set above.
        if (cursor.moveToFirst()) {
            mUUID = cursor.getString(cursor.getColumnIndex("UUID"))
        }
        cursor.close()
        Log.d(TAG, "[getUUID] id = $mID => deviceId = $mUUID)}")
        return mUUID
    }

    fun getDeviceId(id: String): String? {
        var mID = if (!TextUtils.isEmpty(id)) id.replace(":", "") else ""

        Log.d(TAG, "[getDeviceId] id = $mID")
        val query = "SELECT * FROM TRUEDX WHERE ID = ?"
        val cursor = readableDatabase.rawQuery(query, arrayOf<String>(mID))
        if (cursor.moveToFirst()) {
            Log.d(
                TAG,
                "[getDeviceId] id = $mID => " + cursor.getString(cursor.getColumnIndex("DEVICEID"))
            )
            // getString is evaluated before also closes the cursor, so the value is read while the
            // cursor is still open.
            return cursor.getString(cursor.getColumnIndex("DEVICEID")).also { cursor.close() }
        }
        cursor.close()
        Log.d(TAG, "[getDeviceId] id = $mID => NULL)}")
        // Null means no row for this ID; a row whose DEVICEID was cleared returns an empty string
        // instead.
        return null
    }

    fun removeUUID(id: String) {
        val mID = if (!TextUtils.isEmpty(id)) id.replace(":", "") else ""
        val database = readableDatabase
        // Deletes the whole row, so the stored device ID goes along with the UUID.
        database.delete("TRUEDX", "ID = ?", arrayOf<String>(mID))
    }

    fun removeDeviceId(id: String) {
        var mID = if (!TextUtils.isEmpty(id)) id.replace(":", "") else ""

        Log.d(
            TAG,
            "[removeDeviceId] id = $mID "
        )
        val database = readableDatabase
        val values = ContentValues()
        // Writes an empty string rather than null and keeps the row, so getDeviceId afterwards
        // returns "" instead of null.
        values.put("DEVICEID", "")
        database.update("TRUEDX", values, "ID = ?", arrayOf<String>(mID))
        // Closes the singleton's shared connection; the next readableDatabase or writableDatabase
        // call opens a new one.
        database.close()
    }

    companion object {
        private var sInstance: DatabaseHelper? = null
        /**
         * Raising this value makes the next open run onUpgrade, which empties the table.
         */
        private var DATABASE_VERSION = 2
        private var DATABASE_NAME = "TRUEDX.db"

        fun initInstance(context: Context): DatabaseHelper {
            if (sInstance == null) {
                // Stores the application context, so the singleton keeps no reference to the
                // context passed in.
                val applicationContext = context.applicationContext
                sInstance = DatabaseHelper(applicationContext)
            }
            return sInstance as DatabaseHelper
        }

        /**
         * Throws NullPointerException if initInstance has not been called yet.
         */
        fun getInstance(): DatabaseHelper = sInstance!!
    }
}
