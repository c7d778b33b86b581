/*
 * Content provider that turns call() requests from AnalyticsDispatcher into FlurryLogger session
 * start, session end and event logging; its data methods are empty and return null or zero. Every
 * call returns an empty Bundle, and nothing runs when the analytics flag is off.
 */
package com.tormerio.app.analytics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tormerio.app.analytics.tracking.FlurryLogger;
import com.tormerio.app.framework.FrameworkConfig;

import java.util.Map;

public class FlurryProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!FrameworkConfig.getInstance().isAnalyticsEnabled()) {
            return new Bundle();
        }

        // Method names must match those sent by AnalyticsDispatcher exactly; any other name is
        // ignored.
        if ("METHOD_START".equals(method)) {
            FlurryLogger.getInstance(getContext()).startSession();
        } else if ("METHOD_STOP".equals(method)) {
            FlurryLogger.getInstance(getContext()).endSession();
        } else if ("METHOD_LOG_EVENT".equals(method)) {
            // extras must be non-null here; the value map arrives as Serializable and is cast back
            // to String keys and values unchecked.
            String eventID = extras.getString("EXTRA_EVENT_ID");
            Map<String, String> eventValue = (Map<String, String>) extras.getSerializable("EXTRA_EVENT_VALUE");
            FlurryLogger.getInstance(getContext()).logEvent(eventID, eventValue);
        }

        return new Bundle();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

}
