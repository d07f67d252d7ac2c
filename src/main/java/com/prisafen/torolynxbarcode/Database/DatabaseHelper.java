package com.prisafen.torolynxbarcode.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bitsuites.database.DatabaseOpenHelper;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Course;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Decoder;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Group;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Satellite;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;

public class DatabaseHelper extends DatabaseOpenHelper {

    ////////////////////////////////////////////////////////
    // Name: DatabaseHelper
    //
    // Description: Constructor to allow for initialization
    //
    // Type Parameter/Return Description: context = The context used to open the database
    ////////////////////////////////////////////////////////
    public DatabaseHelper(Context context) {
        // Version 4. Raising this number runs onUpgrade on existing installs, which empties every
        // table.
        super(context, "ToroLynxBarcodeDB", null, 4);
    }

    ////////////////////////////////////////////////////////
    // Name: onCreate
    //
    // Description: This creates the database tables that are managed by this application
    //
    // Type Parameter/Return Description: db = The database being used by the
    //                                         application
    ////////////////////////////////////////////////////////
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates one table per model class; onUpgrade relies on this to rebuild everything it
        // dropped.
        new Course().createTable(db);
        new Decoder().createTable(db);
        new Group().createTable(db);
        new Satellite().createTable(db);
        new Station().createTable(db);
    }

    ////////////////////////////////////////////////////////
    // Name: onUpgrade
    //
    // Description: This drops each table if an upgrade is occurring
    //
    // Type Parameter/Return Description: db         = The database being used by the
    //                                                 application
    //                                    oldVersion = The current version being used
    //                                    newVersion = The version being upgraded to
    ////////////////////////////////////////////////////////
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade does not migrate anything: all five tables are dropped, so every stored row,
        // including local edits, is lost.
        new Course().dropTable(db);
        new Decoder().dropTable(db);
        new Group().dropTable(db);
        new Satellite().dropTable(db);
        new Station().dropTable(db);

        // Recreates the empty tables so the schema matches the new version.
        onCreate(db);
    }
}
