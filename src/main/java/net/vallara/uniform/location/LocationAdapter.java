/*
 * Declares a Tracker implementation that adds no members of its own.
 */
package net.vallara.uniform.location;

import net.vallara.land.tracking.Tracker;

public class LocationAdapter implements Tracker {
}
