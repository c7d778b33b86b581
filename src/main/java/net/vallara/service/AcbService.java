package net.vallara.service;

import android.app.Application;

import net.vallara.internal.service.ServiceContext;
import net.vallara.internal.service.iap.IapManager;

/**
 * Entry point of the service SDK: the app calls initialize once, before any purchase or query.
 */
public final class AcbService {

    /**
     * HSApplication calls this from onCreate, after the framework modules have started.
     */
    public static void initialize(Application application) {
        ServiceContext.init(application);
        IapManager.getInstance().initialize(application);
    }
}
