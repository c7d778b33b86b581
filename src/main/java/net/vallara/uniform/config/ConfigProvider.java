/*
 * Adapts ConfigStore to the land layer's config observer. getValues reads ConfigStore's map
 * directly. The constructor subscribes to the commons EventBus for config-changed and
 * load-finished events and republishes them on NotificationCenter, so every construction registers
 * its own pair of listeners.
 */
package net.vallara.uniform.config;

import com.tormerio.commons.config.ConfigStore;
import com.tormerio.commons.utils.Params;
import com.tormerio.commons.events.EventBus;
import com.tormerio.commons.events.EventListener;

import net.vallara.land.config.AbstractConfigObserver;
import net.vallara.land.notify.NotificationCenter;
import net.vallara.land.utils.ExtraBundle;

import java.util.Map;

public class ConfigProvider extends AbstractConfigObserver {
    @Override
    public Map<String, ?> getValues() {
        // Returns ConfigStore's map on every call rather than a snapshot held by this class.
        return ConfigStore.getConfigMap();
    }

    public ConfigProvider() {
        // After a change, observers are notified and then the change is published to the land bus
        // subscribers of this event name.
        EventBus.addListener("hs.commons.config.CONFIG_CHANGED", new EventListener() {
            @Override
            public void onEvent(String s, Params params) {
                notifyChanged();
                NotificationCenter.publish("hs.commons.config.CONFIG_CHANGED");
            }
        });
        EventBus.addListener("hs.commons.config.CONFIG_LOAD_FINISHED", new EventListener() {
            @Override
            public void onEvent(String s, Params params) {
                ExtraBundle extraBundle = new ExtraBundle();
                // Only these two flags are forwarded, and each becomes false when it is absent
                // from the event params.
                extraBundle.putBoolean("hs.IS_SUCCESS", params.getBoolean("hs.IS_SUCCESS", false));
                extraBundle.putBoolean("EXTRA_CONFIG_PERMANENT", params.getBoolean("EXTRA_CONFIG_PERMANENT", false));
                NotificationCenter.publish("hs.commons.config.CONFIG_LOAD_FINISHED", extraBundle);
            }
        });
    }
}
