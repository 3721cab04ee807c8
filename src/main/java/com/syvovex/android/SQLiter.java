/*
 * Keeps a small title-to-value settings store in an SQLite file under App.path. onCreate builds
 * the config table and its unique title index; get_config reads one value by title, set_config
 * inserts or overwrites a row, and del_config removes it.
 */
package com.syvovex.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiter extends SQLiteOpenHelper {
    private static final String dbname = App.path + "/syvovex.db";
    private String SQL_stru_config = "create table config (title varchar(20) not null , value varchar(60) not null);";
    /**
     * The unique index on title is what makes set_config's replace overwrite an existing title
     * rather than add a second row.
     */
    private String SQL_index_config = "create unique index index_config_title on config (title);";
    private static final int version = 1;

    public SQLiter(Context context) {
        super(context, dbname, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(this.SQL_stru_config);
        db.execSQL(this.SQL_index_config);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String get_config(String title) {
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {"title", "value"};
        String[] selectArgs = {title};
        Cursor cursor = db.query("config", columns, "title=?", selectArgs, null, null, null);
        String string;
        // A title with no row yields an empty string, so an absent title and a stored empty value
        // read the same.
        if (cursor.moveToFirst()) {
            cursor.move(0);
            string = cursor.getString(cursor.getColumnIndex("value"));
        } else {
            string = "";
        }
        cursor.close();
        return string;
    }

    public boolean set_config(String title, String value) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("value", value);
        db.replace("config", null, cv);
        return true;
    }

    public boolean del_config(String title) {
        SQLiteDatabase db = getReadableDatabase();
        String[] whereArgs = {title};
        // Deleting a title that has no row removes nothing, and the method still returns true.
        db.delete("config", "title=?", whereArgs);
        return true;
    }
}
