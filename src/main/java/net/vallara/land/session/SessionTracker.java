/*
 * Process-wide session hub: it forwards usage queries to the current delegate and relays the
 * delegate's start and end events to every registered listener. Replacing the delegate attaches
 * the relaying listener again, so events from the new delegate reach the same listener list.
 */
package net.vallara.land.session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionTracker {

    /**
     * The holder class is loaded on the first getInstance call, which gives thread-safe lazy
     * creation without locking.
     */
    private static class InstanceHolder {
        private static final SessionTracker INSTANCE = new SessionTracker();
    }

    public static SessionTracker getInstance() {
        return SessionTracker.InstanceHolder.INSTANCE;
    }

    private SessionTracker() {
        // Field initializers run before this body, so delegate already holds the default delegate
        // here.
        attachDelegate();
    }

    private CopyOnWriteArrayList<String> sessionIds = new CopyOnWriteArrayList<>();

    private List<SessionCallback> extras = new CopyOnWriteArrayList<>();

    private SessionDelegate delegate = new DefaultSessionDelegate();

    private List<SessionListener> listeners = new CopyOnWriteArrayList<>();

    private void attachDelegate() {
        delegate.setListener(new SessionListener() {
            @Override
            public void sessionStart(Session session) {
                // Copy-on-write lists let listeners be added or removed during this loop; the loop
                // sees the list as it was when it began.
                for (SessionListener listener:listeners) {
                    listener.sessionStart(session);
                }
            }

            @Override
            public void sessionEnd(Session session) {
                for (SessionListener listener:listeners) {
                    listener.sessionEnd(session);
                }
            }
        });
    }

    public void addExtra(SessionCallback callback) {
        extras.add(callback);
    }

    public void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    public void setDelegate(SessionDelegate delegate) {
        this.delegate = delegate;
        attachDelegate();
    }

    public float getTotalUsageSeconds() {
        return delegate.getTotalUsageSeconds();
    }

    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    public long getFirstSessionStartTime() {
        return delegate.getFirstSessionStartTime();
    }

    public String[] getSessionIds() {

        return sessionIds.toArray(new String[0]);
    }

}
