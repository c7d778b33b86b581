/*
 * Stores JSON event records in a SQLite table with an autoincrement id, an insert timestamp in
 * milliseconds and a NEED_TO_FIX flag. Each insert first trims the table to the newest rows inside
 * the same transaction. Flagged records are read with getNeedToFixEvents and rewritten by
 * updateEvents, which clears the flag; after that they appear in getFixedEvents and
 * getLatestEvent, and removeEvents deletes them by id. When the app is debuggable, inserted and
 * removed events also go through the two static Messengers, and removed unflagged rows are copied
 * into a debug table.
 */
package net.vallara.autopilot.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.core.JsonFieldReader;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.ErrorNotifier;

public class EventDBHelper extends SQLiteOpenHelper {
    /**
     * Receives each inserted event's JSON when the app is debuggable; it is set from outside and
     * skipped while null or while its binder is dead.
     */
    public static Messenger messenger;
    /**
     * Plays the same role as messenger, but for events passed to removeEvents.
     */
    public static Messenger debugMessenger;
    private static final String TABLE_EVENTS = "TABLE_EVENTS";
    private static final String EVENT_ID = "EVENT_ID";
    private static final String EVENT_JSON = "EVENT_JSON";
    private static final String TIMESTAMP = "TIMESTAMP";
    private static final String NEED_TO_FIX = "NEED_TO_FIX";
    private static final String TABLE_EVENTS_DEBUG = "TABLE_EVENTS_LOG_DEBUG";
    private Context context;

    public EventDBHelper(Context context) {
        // Version 3 drives onUpgrade for older database files; onCreate builds the version 3
        // schema directly.
        super(context, "AutoPilot.db", null, 3);
        this.context = context;
    }

    /**
     * Runs a SELECT that must return the EVENT_ID, EVENT_JSON and TIMESTAMP columns, looked up by
     * name. Any error is reported and the rows read before it are still returned, so callers get
     * an empty or partial list rather than an exception.
     */
    private List<AutopilotRecord> queryEvents(String sql) {
        Cursor cursor = null;
        List<AutopilotRecord> events = new ArrayList<>();
        try {
            cursor = getWritableDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                events.add(new AutopilotRecord(cursor.getLong(cursor.getColumnIndex(EVENT_ID)), cursor.getString(cursor.getColumnIndex(EVENT_JSON)), cursor.getLong(cursor.getColumnIndex(TIMESTAMP))));
            }
        } catch (Exception e) {
            ErrorNotifier.report("EventDBHelper.err:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    /**
     * Builds, for example, CREATE INDEX IF NOT EXISTS TABLE_EVENTS_EVENT_ID_index ON
     * TABLE_EVENTS(EVENT_ID);, so repeated calls are harmless.
     */
    private void createIndex(SQLiteDatabase db, String tableName, String indexColumnName) {
        db.execSQL("CREATE INDEX IF NOT EXISTS " + tableName +
                "_" + indexColumnName +
                "_index ON " + tableName +
                "(" + indexColumnName + ");");
    }

    // keeps only the newest 3000 events
    private void trimOldEvents() {
        // Deletes only while the count exceeds 3000, removing the ids past offset 3000 in
        // newest-first order: with 3005 rows the 5 oldest go. insertEvent calls this before
        // inserting, so 3001 rows trim to 3000 and grow back to 3001; the table holds at most 3001
        // rows after an insert.
        String trimOldEventsSql = "DELETE FROM " + TABLE_EVENTS +
                " WHERE (SELECT COUNT(" + EVENT_ID + ") FROM " + TABLE_EVENTS + ")" +
                "> 3000 AND " + EVENT_ID + " IN (SELECT " + EVENT_ID + " FROM " + TABLE_EVENTS +
                " ORDER BY " + TIMESTAMP + " desc LIMIT (SELECT COUNT (" + EVENT_ID + ") FROM " + TABLE_EVENTS + ") OFFSET 3000 ) ";
        // Failures are only printed, so an insert still proceeds when trimming fails.
        try {
            getWritableDatabase().execSQL(trimOldEventsSql);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the newest unflagged event by timestamp, or null when there is none or the query
     * failed.
     */
    public AutopilotRecord getLatestEvent() {
        String sql = "SELECT " + EVENT_ID + "," + EVENT_JSON + "," + TIMESTAMP + " FROM " + TABLE_EVENTS +
                " WHERE " + NEED_TO_FIX + "=0 " +
                " ORDER BY " + TIMESTAMP + " desc" +
                " LIMIT 1";

        List<AutopilotRecord> events = queryEvents(sql);
        if (events.isEmpty()) {
            return null;
        } else {
            return events.get(0);
        }
    }

    public void insertEvent(JsonObject json) {
        // A missing needToFix key, or one whose value cannot be read as a boolean, leaves the flag
        // false.
        boolean needToFix = false;
        if (json.has("needToFix")) {
            try {
                needToFix = json.get("needToFix").getAsBoolean();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            // Trim, insert and debug send share one transaction; getWritableDatabase gives
            // trimOldEvents the same open database, so its delete commits or rolls back together
            // with the insert.
            database.beginTransaction();
            trimOldEvents();
            SQLiteStatement insertStatement = database.compileStatement("INSERT INTO " + TABLE_EVENTS + "("
                    + EVENT_JSON + "," + NEED_TO_FIX + "," + TIMESTAMP + ") values(?,?,?)");

            try {
                insertStatement.bindString(1, json.toString());
                insertStatement.bindLong(2, needToFix ? 1 : 0);
                insertStatement.bindLong(3, System.currentTimeMillis());
                insertStatement.executeInsert();
                insertStatement.clearBindings();
            } catch (Exception e) {
                // An insert failure is reported, but the transaction is still marked successful,
                // so the trim is committed without the new row.
                ErrorNotifier.report("insertEvent err:" + e.getMessage() + " json:" + JsonFieldReader.stringify(json));
            } finally {
                if (insertStatement != null) {
                    insertStatement.close();
                }
            }

            // The debug copy is sent before the commit, as a Bundle in Message.obj under the key
            // data.
            if (AppUtils.isDebuggable(context)) {
                try {
                    Message msgToBeSend = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("data", json.toString());
                    msgToBeSend.obj = bundle;
                    if (messenger != null && messenger.getBinder().isBinderAlive()) {
                        messenger.send(msgToBeSend);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached only when nothing above threw; an exception from opening the database or
            // compiling the statement skips this, rolls back in finally and reaches the caller.
            database.setTransactionSuccessful();
        } finally {
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }


    /**
     * Rewrites each record's JSON by its key and sets NEED_TO_FIX to 0, which moves the record
     * from getNeedToFixEvents results to getFixedEvents results. A failing row is reported and
     * skipped, and the others still commit in the single transaction.
     */
    public void updateEvents(List<AutopilotRecord> autopilotRecords) {
        SQLiteDatabase database = null;
        SQLiteStatement updateStatement = null;
        try {
            database = getWritableDatabase();
            database.beginTransaction();
            updateStatement = database.compileStatement("UPDATE " + TABLE_EVENTS + " set " + EVENT_JSON + " = ?, " + NEED_TO_FIX + " = 0 WHERE " + EVENT_ID + " = ?");
            for (AutopilotRecord autopilotRecord : autopilotRecords) {
                JsonObject jsonObject = autopilotRecord.json;
                try {
                    updateStatement.bindString(1, jsonObject.toString());
                    updateStatement.bindLong(2, autopilotRecord.key);
                    updateStatement.execute();
                    updateStatement.clearBindings();
                } catch (Exception e) {
                    ErrorNotifier.report("insertEvent err:" + e.getMessage() + " json:" + JsonFieldReader.stringify(jsonObject));
                }
            }
            database.setTransactionSuccessful();
        } finally {
            if (updateStatement != null) {
                updateStatement.close();
            }

            if (database != null) {
                try {
                    database.endTransaction();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    /**
     * Returns unflagged events oldest first, leaving out ids in exceptList, which must be
     * non-null. For keys 4 and 7 the filter becomes AND EVENT_ID NOT IN(4,7), with the trailing
     * comma removed by deleteCharAt.
     */
    public List<AutopilotRecord> getFixedEvents(List<AutopilotRecord> exceptList) {
        StringBuilder selectBuilder = new StringBuilder();
        selectBuilder.append("SELECT ");
        selectBuilder.append(EVENT_ID);
        selectBuilder.append(",");
        selectBuilder.append(EVENT_JSON);
        selectBuilder.append(",");
        selectBuilder.append(TIMESTAMP);
        selectBuilder.append(" FROM ");
        selectBuilder.append(TABLE_EVENTS);
        selectBuilder.append(" WHERE ");
        selectBuilder.append(NEED_TO_FIX);
        selectBuilder.append("=0 ");

        if (exceptList.size() > 0) {
            selectBuilder.append(" AND ");
            selectBuilder.append(EVENT_ID);
            selectBuilder.append(" NOT IN(");
            for (AutopilotRecord autopilotRecord : exceptList) {
                selectBuilder.append(autopilotRecord.key);
                selectBuilder.append(",");
            }
            selectBuilder.deleteCharAt(selectBuilder.length() - 1);
            selectBuilder.append(") ");
        }
        selectBuilder.append(" ORDER BY ");
        selectBuilder.append(TIMESTAMP);

        return queryEvents(selectBuilder.toString());
    }

    /**
     * Empties only the main table and leaves the debug table as is; errors are just printed.
     */
    public void clearEvents() {
        StringBuilder deleteBuilder = new StringBuilder();
        deleteBuilder.append("DELETE");
        deleteBuilder.append(" FROM ");
        deleteBuilder.append(TABLE_EVENTS);
        try {
            getWritableDatabase().execSQL(deleteBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the query fails; the loop reads the single COUNT row.
     */
    public int getEventCount() {
        int size = 0;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT COUNT(" + EVENT_ID + ") FROM " + TABLE_EVENTS, null);
            while (cursor.moveToNext()) {
                size = cursor.getInt(0);
            }
        } catch (Exception e) {
            AutopilotLog.error("EventDBHelper.err:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return size;
    }


    /**
     * Same as getFixedEvents, but only for rows still flagged NEED_TO_FIX=1.
     */
    public List<AutopilotRecord> getNeedToFixEvents(List<AutopilotRecord> exceptList) {
        StringBuilder selectBuilder = new StringBuilder();
        selectBuilder.append("SELECT ");
        selectBuilder.append(EVENT_ID);
        selectBuilder.append(",");
        selectBuilder.append(EVENT_JSON);
        selectBuilder.append(",");
        selectBuilder.append(TIMESTAMP);
        selectBuilder.append(" FROM ");
        selectBuilder.append(TABLE_EVENTS);
        selectBuilder.append(" WHERE ");
        selectBuilder.append(NEED_TO_FIX);
        selectBuilder.append("=1");

        // exceptList must be non-null; an empty one adds no filter.
        if (exceptList.size() > 0) {
            selectBuilder.append(" AND ");
            selectBuilder.append(EVENT_ID);
            selectBuilder.append(" NOT IN(");
            for (AutopilotRecord autopilotRecord : exceptList) {
                selectBuilder.append(autopilotRecord.key);
                selectBuilder.append(",");
            }
            selectBuilder.deleteCharAt(selectBuilder.length() - 1);
            selectBuilder.append(") ");
        }
        selectBuilder.append(" ORDER BY ");
        selectBuilder.append(TIMESTAMP);

        return queryEvents(selectBuilder.toString());

    }


    /**
     * Returns without touching the database for a null or empty list. Ids are joined with commas,
     * so keys 3 and 8 give 3,8, used in both the debug copy and the delete.
     */
    public void removeEvents(List<AutopilotRecord> events) {
        if (events == null) {
            return;
        }
        if (events.size() == 0) {
            return;
        }
        StringBuilder idBuilder = new StringBuilder();
        for (AutopilotRecord event : events) {
            idBuilder.append(event.key);
            idBuilder.append(",");

            // Each event's JSON goes to debugMessenger before the rows are deleted, even if the
            // delete later fails.
            if (AppUtils.isDebuggable(context)) {
                try {
                    Message msgToBeSend = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("data", event.json.toString());
                    msgToBeSend.obj = bundle;
                    if (debugMessenger != null && debugMessenger.getBinder().isBinderAlive()) {
                        debugMessenger.send(msgToBeSend);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        idBuilder.deleteCharAt(idBuilder.length() - 1);

        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            database.beginTransaction();
            if (AppUtils.isDebuggable(context)) {
                // keep a copy of the removed events for debugging
                String copyData = "INSERT INTO " + TABLE_EVENTS_DEBUG + "  SELECT * FROM " + TABLE_EVENTS + " WHERE " + EVENT_ID + " IN(" + idBuilder + ")" + " AND " + NEED_TO_FIX + "=0";
                // SELECT * relies on the debug table having the main table's columns in the same
                // order, which onCreate and the upgrade steps give it.
                database.execSQL(copyData);
            }

            String deleteSql = "DELETE FROM " + TABLE_EVENTS + " WHERE " + EVENT_ID + " IN(" + idBuilder + ")";
            database.execSQL(deleteSql);
            // Any failure in the copy or the delete skips this line, so endTransaction rolls both
            // back and the rows stay.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            ErrorNotifier.report("EventDBHelper.ignore:" + e);
        } finally {
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        // EVENT_ID is an AUTOINCREMENT primary key, so ids grow with each insert and are not
        // reused after deletes; TIMESTAMP holds System.currentTimeMillis values.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS
                + " (" + EVENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + EVENT_JSON + " TEXT, "
                + TIMESTAMP + " LONG, "
                + NEED_TO_FIX + " INTEGER DEFAULT 0, "
                + " CONSTRAINT EVENT_ID_unique UNIQUE (" + EVENT_ID + "))");
        createIndex(database, TABLE_EVENTS, EVENT_ID);
        // The debug table is created only when the app is debuggable at creation time.
        if (AppUtils.isDebuggable(context)) {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS_DEBUG
                    + " (" + EVENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + EVENT_JSON + " TEXT, "
                    + TIMESTAMP + " LONG, "
                    + NEED_TO_FIX + " INTEGER DEFAULT 0, "
                    + " CONSTRAINT EVENT_ID_unique UNIQUE (" + EVENT_ID + "))");
            createIndex(database, TABLE_EVENTS_DEBUG, EVENT_ID);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        ErrorNotifier.report("try to upgrade db from oldVersion:" + oldVersion + " to newVersion:" + newVersion);
        // Steps chain by bumping oldVersion, so a version 1 file runs both steps in order; the
        // added column defaults to 0, which leaves existing rows unflagged.
        if (oldVersion == 1) {
            String sql = "ALTER TABLE " + TABLE_EVENTS + " ADD COLUMN " + NEED_TO_FIX + " INTEGER DEFAULT 0;";
            ErrorNotifier.report("sql:" + sql);
            database.execSQL(sql);
            oldVersion = 2;
            ErrorNotifier.report("upgrade to " + oldVersion + " succeed.");
        }
        if (oldVersion == 2) {

            // Version 3 only adds the debug table, and only for debuggable apps; other apps get no
            // schema change.
            if (AppUtils.isDebuggable(context)) {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS_DEBUG
                        + " (" + EVENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + EVENT_JSON + " TEXT, "
                        + TIMESTAMP + " LONG, "
                        + NEED_TO_FIX + " INTEGER DEFAULT 0, "
                        + " CONSTRAINT EVENT_ID_unique UNIQUE (" + EVENT_ID + "))");
                createIndex(database, TABLE_EVENTS_DEBUG, EVENT_ID);
            }
            oldVersion = 3;
            ErrorNotifier.report("upgrade to " + oldVersion + " succeed.");
        }

    }
}
