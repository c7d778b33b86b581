/*
 * Gathers the owned purchases for the app from the billing service, first for in-app items and
 * then for subscriptions, and hands the combined list to a callback. start builds a worker handler
 * on the shared IAP looper and a main handler on the calling thread, then connects through the
 * shared connector. On the worker it runs queryPurchases once per type, and each call pages
 * through results using continuation tokens. A ServiceException stops the whole query and delivers
 * a null list with its error, while success delivers the list with a null error. start must run on
 * a thread with a Looper, because mainHandler is created there.
 */
package net.vallara.internal.service.iap;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import net.vallara.internal.service.utils.Logger;
import net.vallara.internal.service.utils.ServiceException;
import net.vallara.internal.service.utils.ValueCallback;
import net.vallara.service.a.PurchaseRecord;
import net.vallara.service.b.AcbError;

final class InventoryQuery {
    private Context context;
    private final Logger logger;
    /**
     * May be null, in which case results are computed but not delivered.
     */
    private ValueCallback<ArrayList<PurchaseRecord>> callback;

    private Handler workerHandler;
    /**
     * Bound to the thread that called start; deliverResult posts every outcome here.
     */
    private Handler mainHandler;

    InventoryQuery(Context context, ValueCallback<ArrayList<PurchaseRecord>> callback) {
        this.context = context;
        this.logger = new Logger(context, getClass().getSimpleName());
        this.callback = callback;
    }

    /**
     * Returns the records of one type across every page, or throws ServiceException on the first
     * bad page and discards records already read.
     */
    private ArrayList<PurchaseRecord> queryPurchases(String type, IInAppBillingService service)
            throws ServiceException {
        String packageName = context.getPackageName();
        Bundle ownedItems = null;
        String continuationToken = null;
        ArrayList<PurchaseRecord> results = new ArrayList<PurchaseRecord>();

        // Results are paged; keep querying while a continuation token is returned.
        do {
            try {
                ownedItems = service.getPurchases(3, packageName, type, continuationToken);
            } catch (RemoteException e) {
                e.printStackTrace();
                throw new ServiceException(
                        new AcbError("bad_response_received", e.getMessage())
                );
            }

            // A null bundle reads as code 6, so it is rejected here as fatal_error before
            // containsKey could be called on it.
            int responseCode = IapUtils.getResponseCode(ownedItems);
            if (responseCode != 0) {
                throw new ServiceException(
                        new AcbError(IapUtils.getResponseMessage(responseCode), "response_code_not_ok")
                );
            }

            ArrayList<String> purchaseDataList = null;
            if (ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")) {
                purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            }
            ArrayList<String> signatureList = null;
            if (ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            }
            // Both lists must be present even when empty; a missing key fails the query instead of
            // yielding no purchases.
            if ((purchaseDataList == null) || (signatureList == null)) {
                AcbError error = new AcbError("bad_response_received", "some_list_is_null");
                logger.log("queryPurchases()", error.getMessage(),
                        "purchaseDataList:", purchaseDataList,
                        "signatureList:", signatureList);
                throw new ServiceException(error);
            }
            if (purchaseDataList.size() > 0) {
                logger.log("Querying owned items,", type);
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    // Only indexes that have a matching signature are kept; with 3 data entries
                    // and 2 signatures, entry 2 is skipped.
                    if (signatureList.size() > i) {
                        JSONObject jsonData = null;
                        String giantJson = purchaseDataList.get(i);
                        try {
                            jsonData = new JSONObject(giantJson);
                        } catch (JSONException e) {
                            // Unparseable purchase data skips that entry without failing the
                            // query.
                            continue;
                        }
                        String signature = signatureList.get(i);
                        // The empty string and 0 fill the last two constructor slots, which
                        // PaymentStore fills from its google_account and google_event_id columns.
                        PurchaseRecord purchase = new PurchaseRecord(
                                type, jsonData, giantJson, signature, "", 0);

                        results.add(purchase);
                        logger.log(String.valueOf(i), purchase.toString());
                    }
                }
            }

            // A missing or empty token ends the loop; a non-empty one is sent with the next
            // getPurchases call.
            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));

        return results;
    }

    private void deliverResult(final ArrayList<PurchaseRecord> results,
                               final AcbError error) {
        if (callback == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(results, error);
            }
        });
    }

    void start() {
        workerHandler = new Handler(IapUtils.getWorkerLooper());
        mainHandler = new Handler();

        IapManager.getInstance().getConnector().connect(
                new ValueCallback<IInAppBillingService>() {
                    @Override
                    public void onResult(final IInAppBillingService service, AcbError error) {
                        // Checks the service, not the error, so a null service with no error still
                        // gets a service_unavailable error.
                        if (service == null) {
                            if (error == null) {
                                error = new AcbError("service_unavailable", "Billing Service Unavailable", null);
                            }
                            deliverResult(null, error);
                            return;
                        }

                        workerHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<PurchaseRecord> results = new ArrayList<PurchaseRecord>();
                                        // Types are queried in this order, so the list holds
                                        // in-app records before subscriptions; a failure on subs
                                        // discards the in-app results.
                                        for (String type : new String[]{"inapp", "subs"}) {
                                            try {
                                                results.addAll(queryPurchases(type, service));
                                            } catch (ServiceException e) {
                                                logger.log("Exception:", e.error);
                                                deliverResult(null, e.error);
                                                return;
                                            }
                                        }
                                        logger.log("query succeeded:", String.valueOf(results.size()));
                                        deliverResult(results, null);
                                    }
                                }
                        );
                    }
                }
        );
    }
}
