/*
 * Creates the five cache tables in video.db the first time the database is opened. video, friends
 * and groups use id as their primary key. albums and lists have no key, so they accept duplicate
 * rows.
 */
package com.vk.video;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The cache of the loaded lists. video, friends and groups are keyed by id, so a failed insert
 * means the row exists and its caller updates it instead.
 */
public class Sql extends SQLiteOpenHelper {

    public Sql(Context context) {
        // Raising this version number makes onUpgrade run on existing databases instead of
        // onCreate.
        super(context, "video.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are made only when the database file does not exist yet. Changing these
        // statements does not alter an installed database unless the version changes too.
        db.execSQL("CREATE TABLE video (id INTEGER PRIMARY KEY, owner_id INTEGER, title TEXT, photo_130 TEXT, duration INTEGER, album_id INTEGER, wall INTEGER, rec INTEGER, position INTEGER, vk INTEGER)");
        db.execSQL("CREATE TABLE friends (id INTEGER PRIMARY KEY, owner_id INTEGER, name TEXT, photo_100 TEXT, lists TEXT, rec INTEGER, position INTEGER)");
        db.execSQL("CREATE TABLE groups (id INTEGER PRIMARY KEY, owner_id INTEGER, title TEXT, photo_100 TEXT, type TEXT, position INTEGER)");
        db.execSQL("CREATE TABLE albums (id INTEGER, owner_id INTEGER, title TEXT)");
        db.execSQL("CREATE TABLE lists (id INTEGER, owner_id INTEGER, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
