/*
 * Marker interface with no methods for tracker implementations.
 */
package net.vallara.land.tracking;

public interface Tracker {
}
