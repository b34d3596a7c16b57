/*
 * Wraps a SQLite database holding a media table (auto-numbered id plus a file path) and a settings
 * table. The nested helper creates both tables on first open and, when the version number rises,
 * drops and recreates them. Each public method opens the database through the helper, runs one
 * query or change on the media table, and then closes it. The settings table is created here but
 * no shown method reads or writes it.
 */
package com.drarito.app.mp3wav.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.drarito.app.mp3wav.model.Media;

import java.util.ArrayList;

public class MediaDB
{
    public static final String MEDIA_ID 		= "media_id";
    public static final String MEDIA_FILE_PATH 	= "media_file_path";
    public static final String AUTO_RECORD 	    = "auto_record";
    public static final String FORMAT 	    = "format";
    public static final String BITRATE 	        = "bitrate";

    public static final String DB_NAME 	= "recordings.db";
    public static final int DB_VERSION 	= 1;

    public static final String MEDIA_TABLE 	    = "media";
    public static final String SETTING_TABLE 	= "settings";

    /**
     * Indexes match the column order in the CREATE statements and are read from SELECT * cursors;
     * the settings indexes start again at 0 because they refer to a different table.
     */
    public static final int MEDIA_ID_COL 		= 0;
    public static final int MEDIA_FILE_PATH_COL = 1;
    public static final int AUTO_RECORD_COL 		= 0;
    public static final int FORMAT_COL 		= 1;
    public static final int BITRATE_COL 		= 2;

    /**
     * AUTOINCREMENT keeps SQLite from reusing ids of deleted rows, so a media_id names at most one
     * row over the database's life.
     */
    public static final String CREATE_MEDIA_TABLE =
            "CREATE TABLE " + MEDIA_TABLE + " (" +
                    MEDIA_ID 	        + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    MEDIA_FILE_PATH     + " TEXT);";

    public static final String CREATE_SETTING_TABLE =
            "CREATE TABLE " + SETTING_TABLE + " (" +
                    AUTO_RECORD 	                + " INTEGER," +
                    FORMAT                     + " INTEGER," +
                    BITRATE                   + " INTEGER);";

    public static final String DROP_MEDIA_TABLE =
            "DROP TABLE IF EXISTS " + MEDIA_TABLE;

    public static final String DROP_SETTING_TABLE =
            "DROP TABLE IF EXISTS " + SETTING_TABLE;

    public static final String QUERY_MEDIA_TABLE =
            "SELECT * FROM " + MEDIA_TABLE;

    public static final String QUERY_SETTING_TABLE =
            "SELECT * FROM " + SETTING_TABLE;

    /**
     * Called by SQLiteOpenHelper on first open to create the schema and on a higher DB_VERSION to
     * rebuild it.
     */
    private static class DBHelper extends SQLiteOpenHelper
    {
        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version)
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(CREATE_MEDIA_TABLE);
            db.execSQL(CREATE_SETTING_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

            Log.d("App DB", "Upgrading db from version " +
                    oldVersion + " to " + newVersion);
            Log.d("App DB", "Deleting all data!");

            // An upgrade drops and recreates both tables, so every stored row is lost.
            db.execSQL(DROP_MEDIA_TABLE);
            db.execSQL(DROP_SETTING_TABLE);
            onCreate(db);
        }
    }

    /**
     * Holds whichever connection was opened last; each open call replaces it and closeDB closes
     * that connection.
     */
    private SQLiteDatabase db;
    private DBHelper dbHelper;

    public MediaDB(Context context)
    {
        dbHelper = new DBHelper(context, DB_NAME, null, DB_VERSION);
    }

    private void openReadableDB()
    {
        db = dbHelper.getReadableDatabase();
    }

    private void openWriteableDB()
    {
        db = dbHelper.getWritableDatabase();
    }

    private void closeDB()
    {
        // The null check lets closeDB run before any database has been opened.
        if (db != null) {
            db.close();
        }
    }

    public ArrayList<Media> getMedias() {

        ArrayList<Media> medias = new ArrayList<>();
        openReadableDB();
        Cursor cursor = db.rawQuery(QUERY_MEDIA_TABLE, null);
        // Builds one Media per row in cursor order; an empty table gives an empty list.
        while (cursor.moveToNext()) {
            Media m = new Media();
            m.MEDIA_ID = cursor.getInt(MEDIA_ID_COL);
            m.MEDIA_FILE_PATH = cursor.getString(MEDIA_FILE_PATH_COL);
            medias.add(m);
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDB();
        return medias;
    }

    /**
     * The path is bound as a ? argument. If several rows share the path, the loop overwrites the
     * fields each time, so the last row wins. With no match, or a null path, the Media is returned
     * as its constructor left it.
     */
    public Media getMedia(String MEDIA_FILE_PATH) {

        Media m = new Media();
        openReadableDB();
        String CUSTOM_QUERY =
                "SELECT * FROM " + MEDIA_TABLE + " WHERE " + MediaDB.MEDIA_FILE_PATH + " = ?";
        // a null path matches no row
        Cursor cursor = MEDIA_FILE_PATH == null ? null
                : db.rawQuery(CUSTOM_QUERY, new String[] { MEDIA_FILE_PATH });
        while (cursor != null && cursor.moveToNext()) {
            m.MEDIA_ID = cursor.getInt(MEDIA_ID_COL);
            m.MEDIA_FILE_PATH = cursor.getString(MEDIA_FILE_PATH_COL);
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDB();
        return m;
    }


    /**
     * Returns the number of rows updated.
     */
    public long updateMedia(Media m)
    {
        ContentValues cv = new ContentValues();
        cv.put(MEDIA_FILE_PATH, m.MEDIA_FILE_PATH);

        openWriteableDB();
        // Matches on the id sent as a string argument and returns how many rows changed, 0 when no
        // row has that id.
        long rowCount = db.update(MEDIA_TABLE, cv, MEDIA_ID + " = ?",
                new String[] { ""+m.MEDIA_ID });
        closeDB();

        return rowCount;
    }


    public long insertMedia(Media m)
    {
        ContentValues cv = new ContentValues();
        cv.put(MEDIA_FILE_PATH, m.MEDIA_FILE_PATH);

        openWriteableDB();
        // SQLiteDatabase.insert returns the new row's id, or -1 if the insert fails.
        long rowID = db.insert(MEDIA_TABLE, null, cv);
        closeDB();

        return rowID;
    }

    public int deleteMedia(Media m)
    {
        openWriteableDB();
        // Returns the number of rows deleted, 0 when the id is absent.
        int rowCount = db.delete(MEDIA_TABLE, MEDIA_ID + " = ?",
                new String[] { ""+m.MEDIA_ID });
        return rowCount;
    }

    public int deleteMediaByName(String MEDIA_FILE_PATH)
    {
        openWriteableDB();
        // Removes every row whose stored path equals the argument, not just the first.
        int rowCount = db.delete(MEDIA_TABLE, MediaDB.MEDIA_FILE_PATH + " = ?",
                new String[] { MEDIA_FILE_PATH });
        return rowCount;
    }





}
