/*
 * Tracker with no behaviour, used as TrackerManager's default.
 */
package net.vallara.land.tracking;

public class NoOpTracker implements Tracker {
}
