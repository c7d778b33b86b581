/*
 * Session value that holds an int identifier fixed at construction.
 */
package net.vallara.land.session;

public class Session {

    private int sessionId;

    public Session(int sessionId) {
        this.sessionId = sessionId;
    }

}
