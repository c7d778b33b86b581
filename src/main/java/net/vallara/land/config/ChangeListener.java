/*
 * Callback run when a config source reports that its values changed.
 */
package net.vallara.land.config;

public interface ChangeListener {
    void onChanged();
}
