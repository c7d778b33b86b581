package net.vallara.autopilot.core;

/**
 * Counts sessions: a session runs while an activity is started, or, once manual sessions are on,
 * from a manual start to its end.
 */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();
    private boolean manual;
    private int startedActivities;
    private int sessionId;
    private boolean inSession;

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Hands sessions over to the manual calls; a session the activities opened ends here.
     */
    public synchronized void flush() {
        // Nothing here sets manual back to false, so sessions never return to automatic.
        manual = true;
        inSession = false;
    }

    public synchronized void onActivityStart() {
        // The count is kept even in manual mode. Only the first started activity opens a session,
        // and only while automatic.
        if (startedActivities++ == 0 && !manual) {
            startSession();
        }
    }

    public synchronized void onActivityStop() {
        // The positive check keeps an unmatched stop from driving the count below zero.
        if (startedActivities > 0 && --startedActivities == 0 && !manual) {
            inSession = false;
        }
    }

    public synchronized void startManualSession() {
        // flush ends any open session first, so every manual start gets a new id.
        flush();
        startSession();
    }

    public synchronized void endManualSession() {
        if (manual) {
            inSession = false;
        }
    }

    private void startSession() {
        // A session that is already open keeps its id.
        if (!inSession) {
            inSession = true;
            sessionId = LocalStore.nextSessionId(AppContextHolder.getContext());
        }
    }

    /**
     * The session events now belong to, 0 outside sessions.
     */
    public synchronized int getSessionId() {
        return inSession ? sessionId : 0;
    }
}
