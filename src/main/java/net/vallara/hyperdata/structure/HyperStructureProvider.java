/*
 * Content provider over the structure table, answering only the info URI under an authority built
 * from the package name. Every data method is synchronized, so calls reaching this provider
 * instance run one at a time. update carries the store's main rule: it acts as an insert when the
 * key is new and refuses to overwrite a row whose expiry window is still open.
 */
package net.vallara.hyperdata.structure;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class HyperStructureProvider extends ContentProvider {
    public static String authoritySuffix = ".hyperdata.structure";
    public static String infoPath = "StructureInfo";
    /**
     * With an expiry of -1, any elapsed time, which Math.abs keeps at zero or more, exceeds it, so
     * such an entry can always be overwritten.
     */
    public static long defaultExpiry = -1;
    public static int matchCode = 101;

    public static String getAuthority(Context context) {
        return context.getPackageName() + authoritySuffix;
    }

    public static Uri getBaseUri(Context context) {
        return Uri.parse("content://" + getAuthority(context));
    }

    public static Uri getInfoUri(Context context) {
        return Uri.withAppendedPath(getBaseUri(context), infoPath);
    }

    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private DBLiteHelper dbHelper;
    private SQLiteDatabase database;

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = uriMatcher.match(uri);
        if (code == matchCode) {
            database.delete("STRUCTURE_INFO_TABLE", selection, selectionArgs);
        }
        // Callers get 0 whatever number of rows was removed.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int code = uriMatcher.match(uri);
        if (code == matchCode) {
            database.insert("STRUCTURE_INFO_TABLE", "", values);
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // The matcher and database are set up here, so the data methods rely on onCreate having
        // run first.
        uriMatcher.addURI(getAuthority(getContext()), infoPath, matchCode);
        dbHelper = new DBLiteHelper(getContext());
        database = dbHelper.getWritableDatabase();

        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = uriMatcher.match(uri);
        if (code == matchCode) {
            return database.query("STRUCTURE_INFO_TABLE", projection, selection, selectionArgs, null, null, sortOrder);
        }
        return null;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = uriMatcher.match(uri);
        if (code == matchCode) {

            Cursor cursor = null;
            try {
                cursor = database.query("STRUCTURE_INFO_TABLE", null, selection, selectionArgs, null, null, null);
                // The selection is expected to match on KEY, which is unique, so only the first
                // row is read.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int expiresIndex = cursor.getColumnIndex(StructureContract.Columns.EXPIRES);
                    int startTimeIndex = cursor.getColumnIndex(StructureContract.Columns.START_TIME);

                    long expires = cursor.getLong(expiresIndex);
                    long startTime = cursor.getLong(startTimeIndex);
                    // Example: saved at 1000 with expires 5000; at 3000 elapsed is 2000, not over
                    // 5000, so -1 is returned; at 7000 elapsed is 6000, which allows the update.
                    long elapsedTime = Math.abs(System.currentTimeMillis() - startTime);

                    // An existing entry may only be overwritten once its expiry window has passed.
                    if (elapsedTime > expires) {
                        return database.update("STRUCTURE_INFO_TABLE", values, selection, selectionArgs);
                    } else {
                        return -1;
                    }

                } else {
                    // With no existing row, the new row id is returned as the count: positive on
                    // success, -1 if SQLite's insert fails.
                    return (int) database.insert("STRUCTURE_INFO_TABLE", null, values);
                }
            } finally {
                try {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            return -1;
        }
    }
}
