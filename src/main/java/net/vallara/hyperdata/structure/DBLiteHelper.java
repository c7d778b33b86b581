/*
 * Creates and versions the SQLite file behind the structure provider, which holds one table of
 * keyed values with a start time and expiry per row.
 */
package net.vallara.hyperdata.structure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBLiteHelper extends SQLiteOpenHelper {

    /**
     * KEY is UNIQUE, so at most one row exists per key.
     */
    private static final String CREATE_SQL = "CREATE TABLE STRUCTURE_INFO_TABLE ("
            + StructureContract.Columns._ID + " INTEGER PRIMARY KEY,"
            + StructureContract.Columns.KEY + " TEXT NOT NULL UNIQUE, "
            + StructureContract.Columns.VALUE + " TEXT, "
            + StructureContract.Columns.START_TIME + " INTEGER, "
            + StructureContract.Columns.EXPIRES + " INTEGER " + " )";

    public DBLiteHelper(Context context) {
        super(context, "hyperStructureProvider.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, so stored entries are lost on
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS STRUCTURE_INFO_TABLE");

        onCreate(db);
    }
}
