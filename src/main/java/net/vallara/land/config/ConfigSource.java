package net.vallara.land.config;

import java.util.Map;

/**
 * To be an config source data provider, which can be observed
 */

public interface ConfigSource {
    void setListener(ChangeListener listener);
    /**
     * JsonConfigSource returns an empty map, never null.
     */
    Map<String, ?> getValues();
}
