/*
 * Marker interface with no methods, accepted by SessionTracker.addExtra.
 */
package net.vallara.land.session;

public interface SessionCallback {
}
