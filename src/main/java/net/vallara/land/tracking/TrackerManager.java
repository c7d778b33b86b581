/*
 * Lazily created singleton holding the current tracker, which is a NoOpTracker until setTracker
 * replaces it.
 */
package net.vallara.land.tracking;

public class TrackerManager {
    private static volatile TrackerManager instance;

    private Tracker tracker;

    private TrackerManager() {
        tracker = new NoOpTracker();
    }

    public static TrackerManager getInstance() {
        // Double-checked locking; the volatile field makes the constructed instance visible to
        // other threads once it is assigned.
        if (instance == null) {
            synchronized (TrackerManager.class) {
                if (instance == null) {
                    instance = new TrackerManager();
                }
            }
        }
        return instance;
    }

    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }


}
