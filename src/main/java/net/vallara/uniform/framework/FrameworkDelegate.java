/*
 * Answers AppContextProvider's questions about the app by forwarding each one to a helper: consent
 * to ConsentStateWatcher, first-launch and upgrade flags to VersionInfo, session statistics to
 * SessionManager, and the unique id to AdvertisingIdHelper. UniformManager passes it to
 * AppContextProvider.init only when config is enabled.
 */
package net.vallara.uniform.framework;

import com.tormerio.app.framework.AppInfoDelegate;

import net.vallara.land.gdpr.GdprState;
import net.vallara.uniform.UniformManager;
import net.vallara.uniform.gdpr.ConsentStateWatcher;
import net.vallara.uniform.support.AdvertisingIdHelper;
import net.vallara.uniform.support.AppBasicInfo;
import net.vallara.uniform.support.VersionInfo;
import net.vallara.uniform.session.SessionManager;

public class FrameworkDelegate implements AppInfoDelegate {
    @Override
    public boolean isGdprAccepted() {
        // True only for ACCEPTED; every other GdprState gives false.
        return ConsentStateWatcher.getInstance().getState() == GdprState.ACCEPTED;
    }

    @Override
    public int getTestUserToken() {
        return AppBasicInfo.getTestUserToken();
    }

    @Override
    public boolean isFirstSession() {
        return VersionInfo.isFirstSession();
    }

    @Override
    public boolean isFirstLaunch() {
        return VersionInfo.isFirstLaunch();
    }

    @Override
    public boolean isFirstSessionAfterUpgrade() {
        return VersionInfo.isFirstSessionAfterUpgrade();
    }

    @Override
    public boolean isFirstLaunchAfterUpgrade() {
        return VersionInfo.isFirstLaunchAfterUpgrade();
    }

    @Override
    public String getUniqueId() {
        // Uses the context held by UniformManager, so a call made before init passes null.
        return AdvertisingIdHelper.getUniqueId(UniformManager.getInstance().getContext());
    }

    @Override
    public int getTotalSessionCount() {
        return SessionManager.getInstance().getTotalSessionCount();
    }

    @Override
    public long getFirstSessionStartTime() {
        return SessionManager.getInstance().getFirstSessionStartTime();
    }

    @Override
    public float getTotalUsageSeconds() {
        return SessionManager.getInstance().getTotalUsageSeconds();
    }

}
