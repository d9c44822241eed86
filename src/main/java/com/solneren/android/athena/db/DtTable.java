/*
 * Keeps string values under string keys in one SQLite table, through static methods that each take
 * an open database from the caller. The helper calls onCreate and onUpgrade when the database file
 * is made or its version rises, then routes its reads and writes here.
 */
package com.solneren.android.athena.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DtTable {
    private static final String TAG = "DtTable";
    private static final String DT_TABLE = "DtTable";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_DT = "dt";

    /**
     * The key column is not unique, so several rows may share one key, and a select by key returns
     * all of them.
     */
    private static final String DATABASE_CREATE = "create table "
            + DT_TABLE
            + " ( "
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_KEY + " text not null, "
            + COLUMN_DT + " text not null "
            + "); ";


    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Both version numbers are ignored: every upgrade drops the table with all its rows and
     * recreates it empty.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DT_TABLE);
        onCreate(db);
    }

    public static long insert(String key, String dt, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEY, key);
        cv.put(COLUMN_DT, dt);
        return db.insert(DT_TABLE, null, cv);
    }

    public static Cursor select(String key, SQLiteDatabase db) {
        String where = COLUMN_KEY + "=?";
        String[] whereValue = {key};
        return db.query(DT_TABLE, null, where, whereValue, null, null, null);
    }

    public static Cursor select(SQLiteDatabase db) {
        return db.query(DT_TABLE, null, null, null, null, null, null);
    }

    public static int delete(String key, SQLiteDatabase db) {
        String where = COLUMN_KEY + "=?";
        String[] whereValue = {key};
        return db.delete(DT_TABLE, where, whereValue);
    }

    /**
     * Changes dt on every row with this key. A missing key changes nothing, and no row count is
     * returned.
     */
    public static void update(String key, String dt, SQLiteDatabase db) {
        String where = COLUMN_KEY + "=?";
        String[] whereValues = {key};
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DT, dt);
        db.update(DT_TABLE, cv, where, whereValues);
    }
}
