/*
 * Binds once to the in-app billing service in the com.android.vending package and hands the bound
 * interface to callers. connect queues each callback while a bind is in flight, so several callers
 * share one BindServiceHelper. On connection every queued callback gets the service, and later
 * callers get it at once. On disconnection the service and helper are cleared and queued callbacks
 * get a service_disconnected error, so the next connect starts a fresh bind.
 */
package net.vallara.internal.service.iap;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

import com.android.vending.billing.IInAppBillingService;
import net.vallara.internal.service.utils.BindServiceHelper;
import net.vallara.internal.service.utils.ValueCallback;
import net.vallara.service.b.AcbError;

final class BillingConnector {
    private BindServiceHelper bindHelper;
    private IInAppBillingService billingService;
    /**
     * Callbacks waiting for the current bind; null when nothing waits, and created lazily by
     * connect.
     */
    private ArrayList<ValueCallback<IInAppBillingService>> pendingCallbacks;
    private Context context;

    BillingConnector(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }

    synchronized void connect(ValueCallback<IInAppBillingService> callback) {
        if (callback == null) {
            return;
        }
        if (billingService != null) {
            callback.onResult(billingService, null);
            return;
        }
        if (pendingCallbacks == null) {
            pendingCallbacks = new ArrayList<ValueCallback<IInAppBillingService>>();
        }
        pendingCallbacks.add(callback);
        // A bind is already in progress, and its onConnected will serve the callback just queued.
        if (bindHelper != null) {
            return;
        }

        bindHelper = new BindServiceHelper(context);
        bindHelper.bind(createBindIntent(), new BindServiceHelper.ServiceCallback() {
            @Override
            public void onDisconnected() {
                billingService = null;
                bindHelper = null;
                if (pendingCallbacks != null && !pendingCallbacks.isEmpty()) {
                    AcbError error = new AcbError("service_disconnected", null, null);
                    // Iterating a copy means a callback that adds to the queue cannot break the
                    // loop with a ConcurrentModificationException.
                    for (ValueCallback<IInAppBillingService> callback : new ArrayList<ValueCallback<IInAppBillingService>>(pendingCallbacks)) {
                        callback.onResult(null, error);
                    }
                }
                pendingCallbacks = null;
            }

            @Override
            public void onConnected(IBinder binder) {
                billingService = IInAppBillingService.Stub.asInterface(binder);
                if (pendingCallbacks != null) {
                    for (ValueCallback<IInAppBillingService> callback : new ArrayList<ValueCallback<IInAppBillingService>>(pendingCallbacks)) {
                        callback.onResult(billingService, null);
                    }
                    pendingCallbacks = null;
                }
            }
        });

    }

    /**
     * Explicit intent for the billing bind action, pinned to the com.android.vending package.
     */
    Intent createBindIntent() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

}
