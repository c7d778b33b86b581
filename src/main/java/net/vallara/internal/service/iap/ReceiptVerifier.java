/*
 * Sends one purchase receipt to a verification server and reports a VerifyResult or an AcbError to
 * a callback on the thread that called verify. verify creates the result handler, then on the
 * shared IAP worker builds the request body with sendVerify or sendLegacyVerify. postRequest runs
 * the HTTP task and sorts the reply by its meta code. Each outcome goes through notifyResult,
 * directly or via notifyError, and is dropped when callback is null. verify must run on a thread
 * with a Looper.
 */
package net.vallara.internal.service.iap;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import net.vallara.internal.service.ServiceContext;
import net.vallara.internal.service.http.HttpConnection.HttpMethod;
import net.vallara.internal.service.http.HttpTask;
import net.vallara.internal.service.utils.Logger;
import net.vallara.internal.service.utils.ServiceUtils;
import net.vallara.internal.service.utils.ValueCallback;
import net.vallara.service.a.PurchaseRecord;
import net.vallara.service.b.AcbError;

final class ReceiptVerifier {

    /**
     * A non-null system property wins; otherwise a debuggable app gets the test endpoint, and any
     * other app the production endpoint.
     */
    private static String getVerifyUrl() {
        // A setting of the run may point receipts at another server.
        String url = System.getProperty("net.vallara.service.receipt_verify_url");
        if (url != null) {
            return url;
        }
        if (ServiceUtils.isDebuggable(ServiceContext.getContext())) {
            return "http://test-service.vendor.example/receipt/verify";
        }
        return "https://service.vendor.example/receipt/verify";
    }

    private static String getDetailUrl() {
        // The detail endpoint is the verify endpoint with _detail appended, so an overriding
        // property moves both.
        return getVerifyUrl() + "_detail";
    }

    private final Context context;
    private final PurchaseRecord purchase;
    private final Logger logger;
    private ValueCallback<VerifyResult> callback;
    private Handler handler;

    ReceiptVerifier(Context context, PurchaseRecord purchase,
                    ValueCallback<VerifyResult> callback) {
        this.context = context;
        this.purchase = purchase;
        this.callback = callback;
        this.logger = new Logger(context, getClass().getSimpleName());
    }

    /**
     * Wraps the key and message in an AcbError, attaches the server reply under the user-info key
     * response when given, and reports it with no result.
     */
    private void notifyError(String error, String message, Object serverResponse) {
        AcbError rateError = new AcbError(error, message);

        if (serverResponse != null) {
            rateError.putUserInfo("response", serverResponse);
        }
        notifyResult(null, rateError);
    }


    static class VerifyResult {

        final boolean valid;

        /**
         * Filled from the HTTP task's timestamp on a valid reply and 0 for an invalid receipt;
         * toString prints it as on.
         */
        final long expiry;

        final JSONObject extra;

        private VerifyResult(boolean valid, long expiry, JSONObject extra) {
            this.valid = valid;
            this.expiry = expiry;
            this.extra = extra;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() +
                    '(' +
                    "valid=" + valid +
                    ",on=" + expiry +
                    ",extra=" + extra +
                    ')';
        }
    }


    void verify(final boolean fromServiceStore) {
        handler = new Handler();

        Handler workerHandler = new Handler(IapUtils.getWorkerLooper());
        workerHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // A service-store purchase posts a reduced body to the detail endpoint;
                        // otherwise the full body goes to the verify endpoint.
                        if (fromServiceStore) {
                            sendLegacyVerify();
                        } else {
                            sendVerify();
                        }
                    }
                }
        );
    }

    private void postRequest(String endpoint, JSONObject json) {
        logger.log("connecting with", endpoint, "(", json, ") sku:", purchase.getProductId(),
                Thread.currentThread().getName());
        HttpTask task = new HttpTask(endpoint, HttpMethod.POST).setBody(json.toString())
                .addHeader("Content-Type", "application/json");
        task.start();

        // The state is read as soon as start returns; only Finished and Failed produce a callback,
        // so any other state produces none.
        if (task.getState() == HttpTask.State.Finished) {
            JSONObject result = task.getJson();
            if (result == null) {
                notifyError("bad_response_received",
                        task.getResponseCode() + " Server Response Json is null",
                        null);
                return;
            }
            logger.log("connection succeeded, body:", result.toString());

            // A reply lacking a meta object or an integer code throws JSONException, which is
            // reported as bad_response_received.
            int code = -1;
            try {
                JSONObject meta = result.getJSONObject("meta");
                code = meta.getInt("code");
                logger.log("meta code:", String.valueOf(code));

                String message;

                // Meta codes other than 200, 400 and 500 match no branch and produce no callback.
                if (code == 200) {
                    message = meta.optString("success_type");
                    logger.log("response:", message);
                    // "NeedRetry" is reported as an error so the caller can try again later
                    if (!"NeedRetry".equalsIgnoreCase(message)) {
                        // Any success_type except NeedRetry, in any letter case, counts as valid,
                        // including an empty one.
                        VerifyResult vr = new VerifyResult(true, task.getTimestamp(), result);
                        notifyResult(vr, null);
                        return;
                    }
                    notifyError("bad_response_received", message, result);
                } else if (code == 400) {
                    message = meta.optString("error_type");
                    String reason = "meta=400 Server Response Error:" + message;
                    String firstVal = "bad_response_received";

                    // Within 400, ReceiptInvalid yields a result with valid false rather than an
                    // error, and ParameterError becomes developer_error. Any other type, e.g.
                    // Expired, becomes bad_response_received with reason meta=400 Server Response
                    // Error:Expired.
                    if ("ParameterError".equalsIgnoreCase(message)) {
                        firstVal = "developer_error";
                        reason = message;
                    } else if ("ReceiptInvalid".equalsIgnoreCase(message)) {
                        VerifyResult vr = new VerifyResult(false, 0, result);
                        notifyResult(vr, null);
                        return;
                    }

                    notifyError(firstVal, reason, result);
                } else if (code == 500) {
                    String reason = "meta=500 Server Internal error";
                    notifyError("bad_response_received", reason, result);
                }
            } catch (JSONException e) {
                String reason = task.getResponseCode() + "Server Response Json exception:" +
                        e.getMessage();
                notifyError("bad_response_received", reason, result);
            }
        } else if (task.getState() == HttpTask.State.Failed) {
            AcbError error = task.getResult();
            logger.log("connection failed: " + error);
            // A failed task with no error of its own is reported as bad_response_received with the
            // task's response message.
            notifyResult(
                    null,
                    error == null ?
                            new AcbError("bad_response_received", task.getResponseMessage(), null) :
                            error
            );
        }
    }

    /**
     * Posts to the handler created in verify, so the callback runs on verify's calling thread.
     */
    private void notifyResult(final VerifyResult result, final AcbError error) {
        if (callback == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result, error);
            }
        });
    }

    private void sendLegacyVerify() {
        Map<String, Object> receipt = new HashMap<String, Object>();
        receipt.put("receipt_data", purchase.getSignedData());
        receipt.put("product_id", purchase.getProductId());
        receipt.put("receipt_signature", purchase.getSignature());

        JSONObject json = new JSONObject();
        // A JSONException is only logged, and whatever fields were put are still posted.
        try {
            json.put("platform", "Android");
            json.put("source", "google");
            json.put("receipt", new JSONObject(receipt));
            json.put("bundle_id", context.getPackageName());
        } catch (JSONException e) {
            logger.log("err:" + e.getMessage());
        }
        String endpoint = getDetailUrl();
        postRequest(endpoint, json);
    }

    private void sendVerify() {
        Map<String, Object> receipt = new HashMap<String, Object>();
        receipt.put("receipt_data", purchase.getSignedData());
        receipt.put("product_id", purchase.getProductId());
        receipt.put("receipt_signature", purchase.getSignature());

        JSONObject inner = new JSONObject(receipt);
        JSONObject json = new JSONObject();

        try {
            // device_id is always sent empty. The record's public key and verified time travel as
            // google_account and google_event_id, and user_info is added only when present.
            json.put("device_id", "");
            json.put("google_account", purchase.getPublicKey());
            json.put("google_event_id", purchase.getVerifiedTime());
            json.put("platform", "Android");
            json.put("source", "google");
            json.put("receipt", inner);
            json.put("bundle_id", context.getPackageName());
            if (purchase.getUserInfo() != null) {
                json.put("user_info", purchase.getUserInfo());
            }
        } catch (JSONException e) {
            logger.log("err:" + e.getMessage());
        }
        String endpoint = getVerifyUrl();
        postRequest(endpoint, json);
    }

}
