/*
 * Creates and versions the SQLite file dress.db with two tables, fish and areas, whose create
 * statements are built once per instance in the constructor. A fresh install runs onCreate. A
 * version bump runs onUpgrade, which drops both tables and rebuilds them empty, so stored rows do
 * not survive an upgrade.
 */
package com.velvarex.bakuchomeasure.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dress.db";
    /**
     * Raising this number makes the next open call onUpgrade, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 2;
    public static final String FISH_TABLE_NAME = "fish";
    /**
     * Its column names must stay in step with FishColumns and the raw groups query in
     * DressProvider, which reads search_id and search_key by name.
     */
    private final String FISH_TABLE_SQL;
    public static final String AREA_TABLE_NAME = "areas";
    /**
     * Its columns must match AreaColumns: area_id, name and sort_order, plus the _id key.
     */
    private final String AREA_TABLE_SQL;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        FISH_TABLE_SQL = (new StringBuilder())
                .append("create table ")
                .append("fish")
                .append("(")
                .append("_id")
                .append(" integer primary key autoincrement,")
                .append("fish_id")
                .append(" integer not null,")
                .append("name")
                .append(" text not null,")
                .append("search_id")
                .append(" integer not null,")
                .append("search_key")
                .append(" text not null,")
                .append("sort_order")
                .append(" integer not null);").toString();
        AREA_TABLE_SQL = (new StringBuilder())
                .append("create table ")
                .append("areas")
                .append("(")
                .append("_id")
                .append(" integer primary key autoincrement,")
                .append("area_id")
                .append(" integer not null,")
                .append("name")
                .append(" text not null,")
                .append("sort_order")
                .append(" integer not null);").toString();
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet.
     */
    public void onCreate(SQLiteDatabase sqlitedatabase) {
        sqlitedatabase.execSQL(FISH_TABLE_SQL);
        sqlitedatabase.execSQL(AREA_TABLE_SQL);
    }

    /**
     * Both version numbers are ignored: every upgrade path drops and recreates both tables, so
     * they come back empty whatever the old version was.
     */
    public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion) {
        sqlitedatabase.execSQL((new StringBuilder())
                .append("drop table if exists ")
                .append("fish").toString());
        sqlitedatabase.execSQL((new StringBuilder())
                .append("drop table if exists ")
                .append("areas").toString());
        onCreate(sqlitedatabase);
    }
}
