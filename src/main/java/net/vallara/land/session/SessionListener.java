/*
 * Callback told when a session starts and when it ends.
 */
package net.vallara.land.session;

public interface SessionListener {

    void sessionStart(Session session);

    void sessionEnd(Session session);

}
