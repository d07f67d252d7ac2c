package com.bitsuites.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite helper. The last one created is the one ModelObject reads and writes
 * through.
 */
public abstract class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static DatabaseOpenHelper instance;

    public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        instance = this;
    }

    public static SQLiteDatabase getDatabase() {
        return instance.getWritableDatabase();
    }
}
