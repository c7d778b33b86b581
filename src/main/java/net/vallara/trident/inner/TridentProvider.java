package net.vallara.trident.inner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the ad telemetry calls and records them: the activities started, the customer user
 * id, the GDPR state and the events logged. query lists the recorded events.
 */
public class TridentProvider extends ContentProvider {
    /**
     * These names are both the extras read for a logged event and the cursor's columns, in the
     * same order.
     */
    private static final String[] EVENT_COLUMNS = {"EXTRA_KEY_EVENT_NAME", "EXTRA_KEY_EVENT_VALUE", "EXTRA_KEY_META_JSON", "EXTRA_KEY_EXTRA_JSON"};

    /**
     * Held only in memory and never removed, so the list grows with each event and is lost with
     * the process.
     */
    private final List<Object[]> events = new ArrayList<>();
    private int startedActivities;
    private String customerUserId;
    private boolean gdprGranted;

    private static String getAuthority(Context context) {
        // Prefixing the package name keeps the authority distinct for each app that includes this
        // provider.
        return context.getPackageName() + ".net.vallara.trident.TridentProvider";
    }

    public static Uri getSyncTarget(Context context) {
        return Uri.parse("content://" + getAuthority(context));
    }

    public static Uri getAsyncTarget(Context context) {
        // query ignores the uri, so both targets list the same events.
        return Uri.parse("content://" + getAuthority(context) + "/async");
    }

    @Override
    public boolean onCreate() {
        // Nothing to load; all state starts empty in each process.
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if ("CALL_ON_ACTIVITY_START".equals(method)) {
            startedActivities++;
        } else if ("CALL_ON_ACTIVITY_STOP".equals(method)) {
            // There is no floor; a stop without a matching start takes the count below zero.
            startedActivities--;
        } else if ("CALL_SET_CUSTOMER_USERID".equals(method)) {
            // These branches need non-null extras.
            customerUserId = extras.getString("EXTRA_KEY_CUSTOMER_USERID_VALUE");
        } else if ("CALL_SET_GDPR".equals(method)) {
            // A missing state reads as false.
            gdprGranted = extras.getBoolean("EXTRA_KEY_GDPR_STATE_VALUE");
        } else if ("CALL_LOG_APP_EVENT".equals(method)) {
            Object[] row = new Object[EVENT_COLUMNS.length];
            for (int i = 0; i < row.length; i++) {
                // A missing extra leaves null in that column.
                row[i] = extras.get(EVENT_COLUMNS[i]);
            }
            events.add(row);
        }
        // Every call, unknown methods included, returns the current state.
        result.putInt("startedActivities", startedActivities);
        result.putString("customerUserId", customerUserId);
        result.putBoolean("gdprGranted", gdprGranted);
        return result;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored; rows come back in the order they were
        // logged.
        MatrixCursor cursor = new MatrixCursor(EVENT_COLUMNS);
        for (Object[] row : events) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only call and query do anything; the other operations return null or 0.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
