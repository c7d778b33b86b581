/*
 * Supplies the land layer with the context stored by UniformManager.init, which is null before
 * init runs.
 */
package net.vallara.uniform.app;

import android.content.Context;

import net.vallara.uniform.UniformManager;

public class ContextProvider implements net.vallara.land.app.ContextProvider{
    @Override
    public Context getContext() {
        return UniformManager.getInstance().getContext();
    }
}
