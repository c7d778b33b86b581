/*
 * Base for session delegates that holds one listener; setListener must be called before either
 * notify method, since both call the listener directly.
 */
package net.vallara.land.session;

public abstract class BaseSessionDelegate implements SessionDelegate {

    private SessionListener listener = null;

    @Override
    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    protected void notifySessionStart(Session session) {
        listener.sessionStart(session);
    }

    protected void notifySessionEnd(Session session) {
        listener.sessionEnd(session);
    }

}
