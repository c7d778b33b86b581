package net.vallara.goldeneye.config;

/**
 * Registered with AcbConfig.addListener, which keeps listeners in the order added.
 */
public interface ConfigChangeListener {
    void onConfigChanged();
}
