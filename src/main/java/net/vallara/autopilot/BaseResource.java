package net.vallara.autopilot;

/**
 * A resource handed out by Autopilot.getResource.
 */
public abstract class BaseResource {
}
