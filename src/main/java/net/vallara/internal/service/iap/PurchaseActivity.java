/*
 * Title-less bridge activity that runs one billing purchase flow for IapManager. onCreate reads
 * the pending PurchaseItem and connects to the billing service through the shared
 * BillingConnector. On a background HandlerThread it then requests a buy intent and launches it
 * with RC_REQUEST, and onActivityResult parses the returned purchase data into a PurchaseRecord.
 * Results go through finishWithResult, which reports a record or an error key to
 * IapManager.onPurchaseFinished and closes the activity.
 */
package net.vallara.internal.service.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.view.Window;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.vending.billing.IInAppBillingService;
import net.vallara.internal.service.utils.Logger;
import net.vallara.internal.service.utils.ValueCallback;
import net.vallara.service.a.PurchaseRecord;
import net.vallara.service.b.AcbError;

public final class PurchaseActivity extends Activity {
    private Logger logger;
    private PurchaseItem pendingPurchase;
    /**
     * Static, so one background thread is shared across activity instances; it is recreated only
     * when missing or no longer alive.
     */
    private static HandlerThread purchaseThread;
    /**
     * Request code passed to startIntentSenderForResult and checked in onActivityResult.
     */
    private static final int RC_REQUEST = 10001;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.log("onActivityResult() " + requestCode + "," + resultCode + "," + data);
        // A result for any other request code is still reported, as request_code_not_match, so
        // IapManager clears the pending purchase.
        if (requestCode != RC_REQUEST) {
            finishWithResult(null, "request_code_not_match");
            return;
        }

        if (data == null) {
            logger.log("Null data in IAB activity result.");
            finishWithResult(null, "bad_response_received");
            return;
        }

        // The response code, purchase JSON and signature come from the result extras. The
        // LoggingContext account and last-event-id extras are logged here and, on success, passed
        // into the PurchaseRecord.
        int responseCode = IapUtils.getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        logger.log("onActivityResult() requestCode=" + requestCode + " resultCode=" + resultCode);
        logger.log("Data Extras:" + data.getExtras());
        logger.log("- RESPONSE_CODE:", String.valueOf(responseCode));
        logger.log("- RESPONSE_INAPP_PURCHASE_DATA:", purchaseData);
        logger.log("- RESPONSE_INAPP_SIGNATURE:", dataSignature);
        logger.log("- KEY_ACCOUNT:" + data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT"));
        logger.log("- KEY_LAST_EVENT_ID:" + data.getLongExtra("com.google.android.finsky.analytics.LoggingContext.KEY_LAST_EVENT_ID", 0));
        logger.log("- KEY_USE_DEFAULT_LOGGER:" + data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_USE_DEFAULT_LOGGER"));
        logger.log("Expected item type: ", pendingPurchase.getTypeName());

        // Success needs both RESULT_OK and a response code of 0; in any other case
        // IapUtils.getResponseMessage turns the code into the error key. Example: a cancelled flow
        // returns RESULT_CANCELED, so the else branch reports the message for the returned code.
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            // payment was successful.
            if (purchaseData == null || dataSignature == null) {
                logger.log("BUG: either purchaseData or dataSignature is null.");
                finishWithResult(null, "unknown_error");
                return;
            }

            PurchaseRecord purchaseRecord = null;
            try {
                JSONObject json = new JSONObject(purchaseData);
                // The record takes its item type from the pending purchase, not from the JSON,
                // along with the raw purchase string and the signature.
                purchaseRecord = new PurchaseRecord(pendingPurchase.getTypeName(), json, purchaseData, dataSignature,
                        data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT"),
                        data.getLongExtra("com.google.android.finsky.analytics.LoggingContext.KEY_LAST_EVENT_ID", 0L));
            } catch (JSONException e) {
                e.printStackTrace();
                finishWithResult(null, "bad_response_received");
                return;
            }
            finishWithResult(purchaseRecord, null);
            return;
        } else {
            String errorMessage = IapUtils.getResponseMessage(responseCode);
            logger.log("Payment failed:", errorMessage);
            finishWithResult(null, errorMessage);
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = new Logger(getClass().getSimpleName());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 去掉Activity 切换的动画
        overridePendingTransition(0, 0);

        // Registers with IapManager first, so the manager refers to this activity while the flow
        // runs.
        IapManager.getInstance().attachActivity(this);
        pendingPurchase = IapManager.getInstance().getPendingPurchase();
        // Without a pending purchase there is nothing to buy, so the activity closes without
        // reporting a result.
        if (pendingPurchase == null) {
            finish();
            return;
        }

        final String packageName = getPackageName();
        final String payload = pendingPurchase.getPayload();

        logger.log("onCreate() purchasing:" + pendingPurchase.sku, "oldSKUs:" + pendingPurchase.itemIds, "developerPayload:", payload);
        IapManager.getInstance().getConnector().connect(new ValueCallback<IInAppBillingService>() {
            @Override
            public void onResult(final IInAppBillingService service, AcbError error) {
                logger.log("serviceConnect error?", error);
                // Any bind failure, such as service_disconnected, is reported as
                // service_unavailable.
                if (error != null) {
                    finishWithResult(null, "service_unavailable");
                    return;
                }
                if (purchaseThread == null || !purchaseThread.isAlive()) {
                    purchaseThread = new HandlerThread("GooglePurchaseThread");
                    purchaseThread.start();
                }
                // The billing calls go over a remote binder, so they run on the purchase thread
                // rather than the main thread.
                Handler handler = new Handler(purchaseThread.getLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String itemType = pendingPurchase.getTypeName();
                        logger.log("Constructing buy intent:", pendingPurchase.sku);
                        try {
                            // Send purchase request
                            Bundle buyIntentBundle = null;
                            // When old item ids are given, the purchase replaces those SKUs
                            // through getBuyIntentToReplaceSkus; otherwise a plain getBuyIntent is
                            // requested. Both calls pass the package name and the item's payload.
                            if (pendingPurchase.itemIds != null && !pendingPurchase.itemIds.isEmpty()) {
                                buyIntentBundle = service.getBuyIntentToReplaceSkus(5, packageName,
                                        pendingPurchase.itemIds, pendingPurchase.sku, itemType, payload);
                            } else {
                                buyIntentBundle = service
                                        .getBuyIntent(3, packageName, pendingPurchase.sku, itemType, payload);
                            }

                            logger.log("buyIntentBundle:", buyIntentBundle.toString());
                            int response = IapUtils.getResponseCode(buyIntentBundle);
                            // A non-zero response means no buy intent was issued, and its message
                            // becomes the error key.
                            if (response != 0) {
                                String message = IapUtils.getResponseMessage(response);
                                logger.log("Unable to buy item, Error response:", message);
                                finishWithResult(null, message);
                            } else {
                                // Get pending intent and launch activity for purchase flow
                                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                if (pendingIntent == null) {
                                    logger.log("pendingIntent is null:", pendingPurchase.sku);
                                    finishWithResult(null, "send_intent_failed");
                                    return;
                                }
                                IntentSender intentSender = pendingIntent.getIntentSender();
                                logger.log("Launching buy intent " + intentSender);
                                // Launches the billing UI, whose result comes back to
                                // onActivityResult with RC_REQUEST.
                                startIntentSenderForResult(intentSender,
                                        RC_REQUEST, new Intent(), 0, 0, 0);
                            }
                        } catch (IntentSender.SendIntentException e) {
                            logger.log("SendIntentException while launching purchase flow:", pendingPurchase.sku);
                            finishWithResult(null, "send_intent_failed");
                        } catch (RemoteException e) {
                            logger.log("RemoteException while launching purchase flow:", pendingPurchase.sku);
                            finishWithResult(null, "remote_exception_during_initialization");
                        } catch (Exception e) {
                            logger.log("Exception while launching purchase flow:", pendingPurchase.sku, "err:", e.getMessage());
                            finishWithResult(null, "unknown_error");
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        overridePendingTransition(0, 0);
        logger.log("onDestroy");
    }

    /**
     * Builds an AcbError from the key, or none for a null key, reports to IapManager and closes
     * the activity. It may run on the purchase thread as well as on the main thread.
     */
    private void finishWithResult(PurchaseRecord purchaseRecord, String errorKey) {
        AcbError error = errorKey != null ? new AcbError(errorKey, null, null) : null;
        IapManager.getInstance().onPurchaseFinished(pendingPurchase, purchaseRecord, error);
        finish();
    }

}
