/*
 * Consumes one finished purchase through the billing service and reports the outcome to a callback
 * on the thread that called consume. consume rejects non-consumable purchases at once. Otherwise
 * it connects through the shared connector, runs performConsume on the shared IAP worker looper,
 * and posts the resulting error back through deliverResult, with null meaning success. The handler
 * field is set at the start of consume, so consume must run before any result is delivered, on a
 * thread that has a Looper.
 */
package net.vallara.internal.service.iap;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import net.vallara.internal.service.utils.Logger;
import net.vallara.internal.service.utils.ValueCallback;
import net.vallara.service.a.PurchaseRecord;
import net.vallara.service.b.AcbError;

final class ConsumeTask {
    /**
     * Created in consume on the caller's thread; every callback is posted here so it runs where
     * consume was called.
     */
    private Handler handler;
    private final PurchaseRecord purchase;

    ConsumeTask(PurchaseRecord finished) {
        purchase = finished;
    }

    private void deliverResult(final AcbError error,
                               final ValueCallback<PurchaseRecord> callback) {
        if (callback == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(purchase, error);
            }
        });
    }

    /**
     * Returns null on success. Otherwise it returns an error whose key is missing_token for an
     * empty or null token, or the IapUtils message for a non-zero response code, e.g. code 8 gives
     * item_not_owned.
     */
    private static AcbError performConsume(PurchaseRecord purchase, IInAppBillingService service) {
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token)) {
            return new AcbError("missing_token", null, null);
        }
        int responseCode;
        try {
            responseCode = service.consumePurchase(3, purchase.getPackageName(), token);
        } catch (RemoteException e) {
            return new AcbError("remote_exception_during_initialization", e.getMessage(), null);
        }
        if (responseCode != 0) {
            String message = IapUtils.getResponseMessage(responseCode);
            return new AcbError(message, null, null);
        }
        return null;
    }

    void consume(final ValueCallback<PurchaseRecord> callback) {
        handler = new Handler();

        if (purchase.isNonConsumable()) {
            deliverResult(
                    new AcbError("invalid_consumption_attempt", "non-consumable", null), callback);
            return;
        }

        final BillingConnector connector = IapManager.getInstance().getConnector();
        final Context context = connector.getContext();
        final Logger logger = new Logger(context, getClass().getSimpleName());

        connector.connect(new ValueCallback<IInAppBillingService>() {
            @Override
            public void onResult(final IInAppBillingService service, AcbError error) {
                if (error != null) {
                    // Any connection error is replaced by a service_unavailable error, so the
                    // connector's own detail is dropped.
                    deliverResult(new AcbError("service_unavailable", null, null), callback);
                    return;
                }
                // The blocking remote call runs on the shared worker thread; this local handler
                // only posts the work, and the result goes back through the handler field.
                Handler handler = new Handler(IapUtils.getWorkerLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        logger.log("Consuming sku:", purchase.getProductId(), "token:", purchase.getToken());
                        AcbError error = performConsume(purchase, service);
                        logger.log(error == null ?
                                "consumed " + purchase.getProductId() :
                                "consume failed " + purchase.getProductId() + ": " + error);
                        deliverResult(error, callback);
                    }
                });
            }
        });
    }
}
