/*
 * Opens the app's SQLite database by file name and version and passes each read or write to
 * DtTable. When the file is first made, it builds the table and seeds one row; when the version
 * rises, it rebuilds the table. Each public method opens a writable database before delegating,
 * and the caller must close the cursors it gets back.
 */
package com.solneren.android.athena.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogisticsSQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "athena.db";
    private static final int DATABASE_VERSION = 2;


    public LogisticsSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        DtTable.onCreate(database);
        // This seed row exists only after first creation. An upgrade goes through
        // DtTable.onUpgrade and recreates the table empty, without the seed.
        DtTable.insert("000", "00000", database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        DtTable.onUpgrade(database, oldVersion, newVersion);
    }

    public Cursor select() {
        SQLiteDatabase database = getWritableDatabase();
        return DtTable.select(database);
    }

    public Cursor select(String key) {
        SQLiteDatabase database = getWritableDatabase();
        return DtTable.select(key, database);
    }

    public long insert(String key, String dt) {
        SQLiteDatabase database = getWritableDatabase();
        return DtTable.insert(key, dt, database);
    }

    public void update(String key, String dt) {
        SQLiteDatabase database = getWritableDatabase();
        DtTable.update(key, dt, database);
    }

    public void delete(String key) {
        SQLiteDatabase database = getWritableDatabase();
        DtTable.delete(key, database);
    }
}
