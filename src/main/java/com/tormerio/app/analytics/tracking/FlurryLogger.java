/*
 * Sends analytics events to Flurry and, when no Flurry session is active, saves them in a local
 * SQLite table so they can be replayed once a session starts. A lazily created singleton sets up a
 * background HandlerThread, the nested SQLiteOpenHelper store and the Flurry agent. It also
 * subscribes to the app's session start and end bus events, which drive startSession and
 * endSession. logEvent merges two default params with the caller's params, then either sends at
 * once or posts a store insert to the background handler. The agent's onSessionStarted callback
 * posts a replay that reads the stored rows, sends them and deletes the rows it sent. Every store
 * call in this class is made from a Runnable posted to that one handler, so inserts and replays
 * never run at the same time.
 */
package com.tormerio.app.analytics.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.FlurryEventRecordStatus;
import com.tormerio.app.framework.FrameworkConfig;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.events.EventBus;
import com.tormerio.commons.events.EventListener;
import com.tormerio.commons.utils.InsightLog;
import com.tormerio.commons.utils.Params;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import junit.framework.Assert;

/**
 * When Flurry is unavailable the constructor returns before context, handler and eventStore are
 * set. The public methods check enabled first, so they never reach those null fields in that
 * state.
 */
public class FlurryLogger {
    private Context context;
    private FlurryEventStore eventStore;
    /**
     * Volatile so the double-checked locking in getInstance never sees a partly built instance
     * from another thread.
     */
    private volatile static FlurryLogger instance;

    /**
     * Overwritten in the constructor by the availability check, so the true default only lasts
     * until then.
     */
    private boolean enabled = true;
    /**
     * When false, logEvent sends straight to Flurry even with no session, and stored events are
     * never replayed.
     */
    private boolean eventStoreEnabled = true;

    /**
     * Read and written only inside the synchronized startSession and endSession, so repeated bus
     * events cannot start or end the agent session twice.
     */
    private boolean sessionStarted;
    /**
     * Runs on the background thread created below; store inserts and replays are queued here in
     * post order.
     */
    private Handler handler;

    private String apiKey;

    private FlurryLogger(Context context) {
        this.enabled = FlurryLogger.isFlurryAvailable();
        if (!this.enabled) {
            return;
        }

        this.context = context;

        HandlerThread flurryThread = new HandlerThread("framework.flurry_logger", Process.THREAD_PRIORITY_BACKGROUND);
        flurryThread.setPriority(Thread.MIN_PRIORITY);
        flurryThread.start();
        handler = new Handler(flurryThread.getLooper());
        eventStore = new FlurryEventStore(context);

        // The event store defaults to enabled when the config entry is missing.
        apiKey = ConfigManager.getInstance().getString("libCommons", "Analytics", "FlurryKey");
        eventStoreEnabled = ConfigManager.getInstance().optBoolean(true, new String[]{"libCommons", "Analytics", "EnableFlurryEventStore"});

        // With no key the agent is never built and the session listeners are never registered, so
        // no session starts; startSession also rechecks the key.
        if (TextUtils.isEmpty(apiKey)) {
            InsightLog.error("FlurryLogger", "Flurry key is empty");
            return;
        }

        // Starting a Flurry session is what triggers replay of events stored while no session was
        // active.
        new FlurryAgent.Builder().withLogEnabled(true).withLogLevel(Log.VERBOSE).withCaptureUncaughtExceptions(true).withListener(new FlurryAgentListener() {
            @Override
            public void onSessionStarted() {
                logStoredEvents();
            }
            }).build(context, apiKey);

        EventBus.addListener("hs.app.session.SESSION_START", new EventListener() {
            @Override
            public void onEvent(String eventName, Params param) {
                // Sessions start only while framework logging is enabled; the end listener below
                // has no such check, so an open session can still be closed.
                if (FrameworkConfig.getInstance().isLoggingEnabled()) {
                    FlurryLogger.this.startSession();
                }
            }
        });

        EventBus.addListener("hs.app.session.SESSION_END", new EventListener() {
            @Override
            public void onEvent(String eventName, Params param) {
                FlurryLogger.this.endSession();
            }
        });
    }

    /**
     * Prints only in debuggable builds. Null maps are skipped, but the event-values header is
     * printed even when params is null.
     */
    private void logEventDetails(String eventID, Map<String, String> defaultParams, Map<String, String> params) {
        if (!InsightLog.checkDebuggable())
            return;

        Log.d("FrameworkFlurryRecorder", "***********************************************");
        Log.d("FrameworkFlurryRecorder", "logEvent: eventID = " + eventID);
        if (defaultParams != null) {
            Log.d("FrameworkFlurryRecorder", "\tdefault values: ");
            for (Map.Entry<String, String> entry : defaultParams.entrySet()) {
                Log.d("FrameworkFlurryRecorder", "\t\tkey = " + entry.getKey() + ", value = " + entry.getValue());
            }
        }
        Log.d("FrameworkFlurryRecorder", "\tevent values: ");
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                Log.d("FrameworkFlurryRecorder", "\t\tkey = " + entry.getKey() + ", value = " + entry.getValue());
            }
        }
        Log.d("FrameworkFlurryRecorder", "***********************************************");
    }

    /**
     * Flurry counts as available only on API 16 or later and when the FlurryAgent class can be
     * loaded; touching FlurryAgent.class throws NoClassDefFoundError if the library is absent at
     * runtime.
     */
    private static boolean isFlurryAvailable() {
        boolean available = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            try {
                FlurryAgent.class.getName();
                available = true;
            } catch (NoClassDefFoundError e) {
                available = false;
            }
        }

        return available;
    }

    /**
     * The context from the first call builds the instance; contexts passed to later calls are
     * ignored.
     */
    public static FlurryLogger getInstance(Context context) {
        if (instance == null) {
            synchronized (FlurryLogger.class) {
                if (instance == null) {
                    instance = new FlurryLogger(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns without replaying when logging is disabled or the store is off; otherwise the work
     * runs on the background handler.
     */
    private void logStoredEvents() {
        if (!FrameworkConfig.getInstance().isLoggingEnabled()) {
            return;
        }

        if (!eventStoreEnabled) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                String result;

                HashMap<Long, FlurryEventStore.StoredEvent> storedFlurryMap = eventStore.getStoredEvents();
                // HashMap iteration gives no rowid order, so stored events are resent in no
                // particular order.
                if (!storedFlurryMap.isEmpty()) {
                    ArrayList<String> usedFlurryIds = new ArrayList<String>();

                    for (Map.Entry<Long, FlurryEventStore.StoredEvent> entry : storedFlurryMap.entrySet()) {
                        // If the session ends during the replay, the loop stops; only events
                        // already sent are deleted, and the rest stay for the next session.
                        if (!FlurryAgent.isSessionActive()) {
                            break;
                        }

                        long flurryId = entry.getKey();
                        FlurryEventStore.StoredEvent curFlurryItem = entry.getValue();

                        FlurryEventRecordStatus status = FlurryAgent.logEvent(curFlurryItem.eventName, curFlurryItem.eventValues);
                        // The id is kept whatever status logEvent returns, so a row is deleted
                        // once a send was attempted.
                        usedFlurryIds.add(String.valueOf(flurryId));

                        InsightLog.info("FlurryLogger", "logStoredFlurry() status=" + status + " " + flurryId + "=" + curFlurryItem.eventName);
                    }

                    // If the session was inactive at the first entry the list is empty and
                    // deleteEvents returns at once.
                    eventStore.deleteEvents(usedFlurryIds);
                    result = "logStoredFlurry() success";
                } else {
                    result = "logStoredFlurry(), stored flurry list is empty";
                }

                InsightLog.info("FlurryLogger", result);
            }
        });
    }

    /**
     * Synchronized with endSession so the sessionStarted check and the agent call happen as one
     * step.
     */
    public synchronized void startSession() {
        if (!this.enabled) {
            return;
        }

        if (TextUtils.isEmpty(this.apiKey)) {
            InsightLog.error("Flurry key is empty");
            return;
        }
        if (this.sessionStarted) {
            return;
        }

        FlurryAgent.onStartSession(this.context);
        this.sessionStarted = true;
    }

    public void logEvent(final String eventId, final Map<String, String> params) {
        if (!this.enabled) {
            return;
        }

        if (eventId == null) {
            return;
        }

        // Built fresh on each call, so the map captured by the Runnable below is never changed
        // after posting.
        final Map<String, String> defaultParams = new HashMap<String, String>();
        defaultParams.put("UserSegment", ConfigManager.getInstance().optString("NormalUser", new String[]{"SegmentName"}));
        defaultParams.put("3rdChannel", ConfigManager.getInstance().optString("GP", new String[]{"libCommons", "Market", "3rdChannel"}));

        logEventDetails(eventId, defaultParams, params);

        // At most 10 params in total are sent with an event
        if (params != null && params.size() > 0) {
            // Two defaults leave 8 slots. With 9 caller params, 8 are copied in map iteration
            // order, the loop breaks with one entry left, and the error below is logged. With
            // exactly 8, hasNext is false afterwards and no error occurs. A caller key equal to a
            // default key replaces that default but still uses a slot.
            int availCount = 10 - defaultParams.size();
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
            for (; it.hasNext();) {
                if (availCount <= 0) {
                    break;
                }
                Map.Entry<String, String> entry = it.next();
                defaultParams.put(entry.getKey(), entry.getValue());
                availCount--;
            }

            if (it.hasNext()) {
                InsightLog.error("Analytics", "Too many params. " + "params > 10.");
                // The assertion always fails, so in debuggable builds the call throws here and the
                // event is not sent.
                if (InsightLog.checkDebuggable())
                    Assert.assertEquals("Flurry Event params >10", 1, 2);
            }
        }

        // An active session, or a disabled store, sends the event now; otherwise it is stored for
        // replay.
        if (FlurryAgent.isSessionActive() || !eventStoreEnabled) {
            FlurryEventRecordStatus status = FlurryAgent.logEvent(eventId, defaultParams);
            InsightLog.info("FlurryLogger", "logEvent() " + status+ ", event name = " + eventId);
        }
        else {
            // No active session: keep the event until the next session starts
            handler.post(new Runnable() {
                @Override
                public void run() {
                    InsightLog.info("FlurryLogger", "logEvent() cache a new FlurryItem, event id = " + eventId + ", value = " + params);
                    // The returned value is the new row id, 0 when serialization failed, or -1
                    // when no database could be opened or the insert failed; it is not a count.
                    long flurryMapSize = eventStore.insertEvent(eventId, defaultParams);
                    InsightLog.info("FlurryLogger", "logEvent() insert flurry count = " + flurryMapSize);
                }
            });
        }
    }

    /**
     * Does nothing unless startSession succeeded, so an end without a start never reaches the
     * agent.
     */
    public synchronized void endSession() {
        if (!this.enabled) {
            return;
        }
        if (!this.sessionStarted) {
            return;
        }

        FlurryAgent.onEndSession(this.context);
        this.sessionStarted = false;
    }

    /**
     * Holds one table, FlurryData, with event_name as text and event_value as a blob of the
     * Java-serialized params map. Rows are identified by SQLite's implicit rowid.
     */
    private static class FlurryEventStore extends SQLiteOpenHelper {
        FlurryEventStore(Context context) {
            super(context, "flurry.db", null, 1);
        }

        private static class StoredEvent {
            private String eventName;
            private Map<String, String> eventValues;

            StoredEvent(String name, Map<String, String> values) {
                this.eventName = name;
                this.eventValues = values;
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Table creation runs inside a transaction, so a failure leaves no partial schema.
            db.beginTransaction();

            try {
                Map<String, String> item = new HashMap<String, String>();
                item.put("event_name", "text");
                item.put("event_value", "blob");

                createTable(db, "FlurryData", item);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * For the two-column map this yields "CREATE TABLE IF NOT EXISTS FlurryData (event_name
         * text, event_value blob);", with the column order following HashMap iteration. The
         * separator is added only while count is below size, so no trailing comma appears.
         */
        private static void createTable (SQLiteDatabase db, String tableName, Map<String, String> columnInfo) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
            int count = 0;
            int size = columnInfo.size();
            for (String fieldName : columnInfo.keySet()) {
                ++count;
                String fieldType = columnInfo.get(fieldName);
                sb.append(fieldName).append(" ").append(fieldType);
                if (count < size) {
                    sb.append(", ");
                }
            }

            sb.append(");");
            db.execSQL(sb.toString());
        }

        /**
         * Makes up to 10 attempts 100 ms apart, about one second in all, before returning null. An
         * interrupt is printed and swallowed, and the retries go on.
         */
        private SQLiteDatabase getWritableDatabaseWithRetry() {
            for (int i = 0; i < 10; ++i) {
                try {
                    return getWritableDatabase();
                }
                catch (SQLException e) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return null;
        }

        /**
         * Serializes the whole params map with ObjectOutputStream so queryEvents can rebuild it
         * with readObject.
         */
        long insertEvent (String eventName, Map<String, String> eventValues) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("event_name", eventName);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(eventValues);
                contentValues.put("event_value", baos.toByteArray());
            } catch (IOException e) {
                // On serialization failure nothing is inserted and 0 is returned.
                return 0L;
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            SQLiteDatabase db = getWritableDatabaseWithRetry();
            if (db != null) {
                return db.insert("FlurryData", null, contentValues);
            }
            else {
                return -1L;
            }
        }

        /**
         * Returns an empty map rather than null when the database cannot be opened, so the caller
         * can call isEmpty directly.
         */
        HashMap<Long, StoredEvent> getStoredEvents() {
            SQLiteDatabase db = getWritableDatabaseWithRetry();
            if (db != null) {
                return queryEvents(db);
            }
            else {
                return new HashMap<Long, StoredEvent>();
            }
        }

        /**
         * All deletes share one transaction. Each id is a decimal string built from a rowid and
         * placed in the where clause.
         */
        void deleteEvents(final ArrayList<String> flurryIdsToDelete) {
            if (flurryIdsToDelete == null || flurryIdsToDelete.isEmpty()) {
                return;
            }

            SQLiteDatabase db = null;
            try {
                db = getWritableDatabaseWithRetry();
                if (db == null) {
                    return;
                }

                db.beginTransaction();
                for (String flurryId : flurryIdsToDelete) {
                    db.delete("FlurryData", "rowid = " + flurryId, null);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // Without setTransactionSuccessful the deletes roll back, so those rows are
                // replayed again in a later session.
                InsightLog.info("FlurryLogger", Log.getStackTraceString(e));
            } finally {
                if (db != null) {
                    try {
                        db.endTransaction();
                        // Closing the database here means the next store call reopens it through
                        // the helper.
                        db.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private HashMap<Long, StoredEvent> queryEvents(SQLiteDatabase db) {
            HashMap<Long, StoredEvent> storedEventMap = new HashMap<Long, StoredEvent>();

            Cursor cursor = null;

            try {
                // rowid is named explicitly because the table declares no key column.
                cursor = db.query("FlurryData", new String[]{"rowid", "event_name", "event_value"}, null, null, null, null, null);
                if (cursor == null) {
                    return storedEventMap;
                }

                InsightLog.info("FlurryLogger", "getFlurryItems(), cursor count = " + cursor.getCount());

                while (cursor.moveToNext()) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("event_value")));
                    ObjectInputStream ois = null;

                    try {
                        ois = new ObjectInputStream(bais);

                        long flurryID = cursor.getLong(cursor.getColumnIndex("rowid"));
                        String eventName = cursor.getString(cursor.getColumnIndex("event_name"));

                        InsightLog.info("FlurryLogger", "id   " + flurryID + "  eventName  " + eventName);

                        // The cast holds because every blob is written by insertEvent from a Map
                        // of strings.
                        StoredEvent curEvent = new StoredEvent(eventName, (Map<String, String>)ois.readObject());
                        storedEventMap.put(flurryID, curEvent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        // Stop reading further rows once an entry cannot be deserialized
                        break;
                    } catch (IOException e) {
                        // A damaged blob only skips its row; the row is neither returned nor
                        // deleted, so it stays in the table.
                        e.printStackTrace();
                    } finally {
                        try {
                            if (ois != null) {
                                ois.close();
                            }
                            bais.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // A failing query or cursor step ends the read; rows collected so far are still
                // returned.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return storedEventMap;
        }
    }
}
