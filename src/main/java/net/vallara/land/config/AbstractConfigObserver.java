/*
 * Base for config sources that keeps a single listener; notifyChanged does nothing while no
 * listener is set.
 */
package net.vallara.land.config;

public abstract class AbstractConfigObserver implements ConfigSource {
    private ChangeListener listener = null;

    protected void notifyChanged() {
        if (listener != null) {
            listener.onChanged();
        }
    }

    @Override
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }
}
