/*
 * Keeps what this device has liked in a local SQLite table, through one lazily built instance. The
 * public topic and comment methods pass a fixed type string to three private helpers that check,
 * insert or delete one (type, id) row, so a topic and a comment with the same id stay apart. The
 * table is created by onCreate when the database is first opened for a read or write.
 */
package com.telnemex.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnemex.main.MyAppliction;

/**
 * The app's local database. It keeps what this device has liked: one row per liked topic or
 * comment in the table "likes" (type "topic" or "comment", id).
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "telnemex.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TYPE_TOPIC = "topic";
    private static final String TYPE_COMMENT = "comment";

    private static SQLiteHelper instance;

    /**
     * Built on first use over the Application, so MyAppliction.instance must be set by then.
     */
    public static synchronized SQLiteHelper getInstance() {
        if (instance == null) {
            instance = new SQLiteHelper(MyAppliction.instance);
        }
        return instance;
    }

    private SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key (type, id) is what lets CONFLICT_IGNORE in like skip a
        // repeated insert instead of adding a second row.
        db.execSQL("CREATE TABLE likes (type TEXT NOT NULL, id INTEGER NOT NULL, PRIMARY KEY (type, id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean topicIsLike(Integer id) {
        return isLike(TYPE_TOPIC, id);
    }

    public void topicLike(Integer id) {
        like(TYPE_TOPIC, id);
    }

    public void topicDislike(Integer id) {
        dislike(TYPE_TOPIC, id);
    }

    public boolean commentIsLike(Integer id) {
        return isLike(TYPE_COMMENT, id);
    }

    public void commentLike(Integer id) {
        like(TYPE_COMMENT, id);
    }

    public void commentDislike(Integer id) {
        dislike(TYPE_COMMENT, id);
    }

    private boolean isLike(String type, Integer id) {
        // The id is bound as text, and SQLite's INTEGER affinity on the column makes the
        // comparison numeric, so 7 matches "7".
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM likes WHERE type = ? AND id = ?",
                new String[]{type, String.valueOf(id)});
        try {
            // moveToFirst is true only when a matching row exists, which is what liked means here.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Liking twice keeps one row.
     */
    private void like(String type, Integer id) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("id", id);
        getWritableDatabase().insertWithOnConflict("likes", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private void dislike(String type, Integer id) {
        // Deleting a row that is not there leaves the table as it was, so disliking twice changes
        // nothing.
        getWritableDatabase().delete("likes", "type = ? AND id = ?", new String[]{type, String.valueOf(id)});
    }
}
