/*
 * Coordinates purchases and the owned-item inventory through one shared instance, which initialize
 * must set up before billing is used. A purchase is stored as the pending notifier and carried out
 * by PurchaseActivity, which reports back through onPurchaseFinished. The result is saved to
 * PaymentStore as SHOULD_VERIFY, then verifyPurchase checks the receipt with ReceiptVerifier and
 * consumes consumables and invalid receipts, and onVerifyFinished records the outcome and notifies
 * the listener. queryInventory refreshes Inventory and reconciles it with the saved purchases
 * before broadcasting an update.
 */
package net.vallara.internal.service.iap;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import net.vallara.internal.service.ServiceContext;
import net.vallara.internal.service.utils.Logger;
import net.vallara.internal.service.utils.ValueCallback;
import net.vallara.service.a.IapService;
import net.vallara.service.a.PurchaseDetail;
import net.vallara.service.a.PurchaseRecord;
import net.vallara.service.a.IapService.ProductType;
import net.vallara.service.a.IapService.VerifyState;
import net.vallara.service.b.AcbError;

public final class IapManager {
    /**
     * In-flight verifications keyed by sku. An entry lives from verifyPurchase or
     * handleTransaction until onVerifyFinished removes it, so a second transaction for the same
     * sku replaces the first entry.
     */
    private final HashMap<String, PurchaseNotifier> transactions = new HashMap<String, PurchaseNotifier>();
    private int pendingRequestCode = -1;
    /**
     * The purchase PurchaseActivity should perform, read through getPendingPurchase and cleared by
     * onPurchaseFinished. Because it is a single field, a new purchase call overwrites any earlier
     * one still pending.
     */
    private PurchaseNotifier pendingPurchase;
    private BillingConnector connector;
    private final Inventory inventory = new Inventory();
    private PaymentStore purchaseStore;
    /**
     * Held weakly so this process-wide manager does not keep a finished activity alive.
     */
    private WeakReference<PurchaseActivity> activityRef;
    private Logger logger;

    private static final IapManager instance = new IapManager();

    public static IapManager getInstance() {
        return instance;
    }

    private IapManager() {

    }

    /**
     * Sets up billing, the purchase store and the logger; AcbService.initialize calls it.
     */
    public void initialize(Context context) {
        connector = new BillingConnector(context);
        purchaseStore = new PaymentStore(context);
        logger = new Logger(context, getClass().getSimpleName());
    }

    /**
     * Buys the item: it becomes the pending purchase that PurchaseActivity carries out, and the
     * listener hears the outcome on the caller's thread.
     */
    public void purchase(PurchaseItem item, IapService.PurchaseListener listener) {
        pendingPurchase = new IapService(item, listener);
        Context context = ServiceContext.getContext();
        context.startActivity(new Intent(context, PurchaseActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * When refresh is false and the inventory is already loaded, the cached purchases are returned
     * synchronously. Otherwise Inventory.refresh runs, with refresh forcing a new query, and the
     * callback gets the purchase list, or null together with the error.
     */
    public void queryInventory(boolean refresh, ValueCallback<ArrayList<PurchaseRecord>> callback) {
        if (!refresh && inventory.isLoaded()) {
            if (callback != null) {
                callback.onResult(inventory.getPurchases(), null);
            }
            return;
        }
        inventory.refresh(ServiceContext.getContext(), refresh, new ValueCallback<Inventory>() {
            @Override
            public void onResult(Inventory newInventory, AcbError error) {
                if (newInventory != null) {
                    for (PurchaseRecord purchaseRecord : newInventory.getPurchases()) {
                        String productId = purchaseRecord.getProductId();
                        // Any record not in the purchased state is dropped from inventory and
                        // store, and it is consumed unless it is a subscription.
                        if (purchaseRecord.getPurchaseState() != PurchaseRecord.PurchaseState.purchased) {
                            processOwned(purchaseRecord, null);
                            continue;
                        }

                        VerifyState state = purchaseStore.getPurchaseState(productId);
                        // A purchase the store has never seen is queued for verification, while
                        // known subscriptions get their cached details copied into the store.
                        if (state == null || state == VerifyState.NONE) {
                            purchaseStore.savePurchase(purchaseRecord, VerifyState.SHOULD_VERIFY);
                        } else if (purchaseRecord.isSubscription()) {
                            PurchaseDetail purchaseDetail = inventory.getDetails(productId);
                            if (purchaseDetail != null) {
                                purchaseStore.saveDetail(productId, purchaseDetail);
                            }
                        }
                    }
                    for (PurchaseRecord record : purchaseStore.getAllPurchases()) {
                        String productId = record.getProductId();
                        if (inventory.getPurchase(productId) == null) {
                            // Drop saved purchases that are no longer in the inventory.
                            purchaseStore.deletePurchase(productId);
                        }
                    }
                    // The local broadcast lets in-process listeners reload after each successful
                    // refresh; it is not sent when the refresh failed.
                    Intent intent = new Intent("net.vallara.service.iap.inventory_did_update");
                    LocalBroadcastManager.getInstance(ServiceContext.getContext()).sendBroadcast(intent);
                }
                if (callback != null) {
                    callback.onResult(newInventory != null ? newInventory.getPurchases() : null, error);
                }
            }
        });

    }

    /**
     * Registers the transaction and asks ReceiptVerifier to check the receipt. A consumable, or
     * any receipt found invalid, is consumed first, and onVerifyFinished then runs carrying the
     * consume error instead of the verify error. Every other case goes to onVerifyFinished at
     * once.
     */
    private void verifyPurchase(final PurchaseNotifier notifier, final PurchaseRecord record) {
        final String productId = notifier.purchase.sku;
        transactions.put(productId, notifier);
        logger.log("verify() start, transaction=", notifier.toString());

        Context context = ServiceContext.getContext();
        final ReceiptVerifier verifier = new ReceiptVerifier(context, record, new ValueCallback<ReceiptVerifier.VerifyResult>() {
            @Override
            public void onResult(final ReceiptVerifier.VerifyResult verifyResult, AcbError error) {

                if (error == null) {
                    if (notifier.purchase.type == ProductType.CONSUMABLE || !verifyResult.valid) {
                        new ConsumeTask(record).consume(new ValueCallback<PurchaseRecord>() {
                            @Override
                            public void onResult(PurchaseRecord purchaseRecord, AcbError error) {
                                onVerifyFinished(notifier, record, verifyResult, error);
                            }
                        });
                        return;
                    }
                }
                onVerifyFinished(notifier, record, verifyResult, error);
            }
        });
        verifier.verify(false);
    }

    /**
     * Settles a verification. On success, a valid non-consumable is saved as VERIFIED with its
     * purchase time replaced by the verifier's expiry; anything else is removed from inventory and
     * store. An invalid receipt becomes an invalid_receipt error carrying the verifier's extra
     * response. Errors reach the listener through notifyResult. A successful subscription first
     * fetches and caches its details and then calls notifyCompletion(true), even if that fetch
     * fails.
     */
    private void onVerifyFinished(final PurchaseNotifier transaction, final PurchaseRecord purchaseRecord, final ReceiptVerifier.VerifyResult verifyResult, AcbError error) {
        final String productId = transaction.purchase.sku;
        if (error == null) {
            if (verifyResult.valid && transaction.purchase.type != ProductType.CONSUMABLE) {
                purchaseRecord.setPurchaseTime(verifyResult.expiry);
                purchaseStore.savePurchase(purchaseRecord, VerifyState.VERIFIED);
                logger.log("verifyDidFinish", "sku:", productId, "update state verified");
            } else {
                inventory.removePurchase(productId);
                purchaseStore.deletePurchase(productId);
                logger.log("verifyDidFinish", "sku:", productId, "delete payment");
            }

            if (!verifyResult.valid) {
                error = new AcbError("invalid_receipt", null);
                error.putUserInfo("response", verifyResult.extra);
            }
        }
        logger.log("verifyDidFinish", "sku:", productId, "purchaseError?", error);
        transactions.remove(productId);
        if (error != null) {
            transaction.notifyResult(error, false);
        } else {
            if (transaction.purchase.type == ProductType.SUBSCRIPTION) {
                final Context context = ServiceContext.getContext();
                inventory.fetchSkuDetails(context, purchaseRecord, new ValueCallback<PurchaseDetail>() {
                    @Override
                    public void onResult(PurchaseDetail result, AcbError error) {
                        if (result != null) {
                            inventory.putDetails(productId, result);
                            purchaseStore.saveDetail(productId, result);
                        }
                        transaction.notifyCompletion(true);
                    }
                });
            } else {
                transaction.notifyCompletion(true);
            }
        }
    }

    /**
     * Verifies the purchase of the transaction's item. Without a saved record
     * (or when it is skipped) the purchase is looked up in the inventory first.
     */
    private void handleTransaction(final PurchaseNotifier notifier, boolean skipSavedInfo) {
        final String productId = notifier.purchase.sku;
        transactions.put(productId, notifier);

        PurchaseRecord record = null;
        // onPurchaseFinished passes skipSavedInfo as true when it has no record, which forces the
        // inventory lookup even if the store holds an entry.
        if (!skipSavedInfo) {
            record = purchaseStore.getPurchase(productId);
        }
        if (record == null) {
            logger.log("verify() requesting payment, transaction=", notifier.toString());
            // Uses the cached inventory if it is loaded. A failed query, or a sku missing from the
            // inventory (item_not_owned), ends the transaction with that error before any
            // verification.
            queryCachedInventory(new ValueCallback<ArrayList<PurchaseRecord>>() {

                @Override
                public void onResult(ArrayList<PurchaseRecord> value, AcbError error) {
                    if (error != null) {
                        onVerifyFinished(notifier, null, null, error);
                        return;
                    }
                    PurchaseRecord purchaseRecord = inventory.getPurchase(productId);
                    if (purchaseRecord == null) {
                        error = new AcbError("item_not_owned", null, null);
                        onVerifyFinished(notifier, null, null, error);
                        return;
                    }
                    purchaseStore.savePurchase(purchaseRecord, VerifyState.SHOULD_VERIFY);
                    verifyPurchase(notifier, purchaseRecord);
                }
            });
        } else {
            verifyPurchase(notifier, record);
        }

    }

    private void queryCachedInventory(ValueCallback<ArrayList<PurchaseRecord>> callback) {
        queryInventory(false, callback);
    }

    /**
     * Drops a record from inventory and store, and also consumes it unless it is a subscription.
     * The callback may be null; otherwise it gets the consume result, or for a subscription the
     * record at once.
     */
    private void processOwned(PurchaseRecord purchaseRecord, ValueCallback<PurchaseRecord> callback) {
        inventory.removePurchase(purchaseRecord.getProductId());
        purchaseStore.deletePurchase(purchaseRecord.getProductId());
        if (!purchaseRecord.isSubscription()) {
            new ConsumeTask(purchaseRecord).consume(callback);
        } else if (callback != null) {
            callback.onResult(purchaseRecord, null);
        }
    }

    private void storeActivity(PurchaseActivity activity) {
        activityRef = activity == null ? null : new WeakReference<PurchaseActivity>(activity);
    }

    void attachActivity(PurchaseActivity activity) {
        storeActivity(activity);
    }

    /**
     * PurchaseActivity calls this when the purchase flow ends, whether or not it succeeded. It
     * clears the activity reference and takes the pending purchase; if there is none, the result
     * is ignored.
     */
    void onPurchaseFinished(PurchaseItem purchaseItem, PurchaseRecord purchaseRecord, AcbError error) {
        AcbError purchaseError = null;
        storeActivity(null);
        if (pendingPurchase == null) {
            return;
        }
        PurchaseNotifier pendingPurchase = this.pendingPurchase;
        this.pendingPurchase = null;

        // An item that is already owned goes on to verification like a new purchase.
        if (error == null ||
                !error.getKey().equals("item_already_owned")) {
            purchaseError = error;
        }
        // Example: an error keyed item_already_owned leaves purchaseError null, so the flow
        // continues with a null record and handleTransaction looks the item up in the inventory.
        if (purchaseError != null) {
            pendingPurchase.notifyResult(purchaseError, true);
            return;
        }
        if (purchaseRecord != null) {
            purchaseStore.savePurchase(purchaseRecord, VerifyState.SHOULD_VERIFY);
            inventory.addPurchase(purchaseRecord);
        }
        // The listener hears notifyCompletion(false) before verification starts. The later
        // notifyCompletion(true) or notifyResult from onVerifyFinished reports the verified
        // outcome.
        pendingPurchase.notifyCompletion(false);
        if (purchaseRecord == null) {
            handleTransaction(pendingPurchase, true);
        } else {
            verifyPurchase(pendingPurchase, purchaseRecord);
        }
    }

    /**
     * Throws until initialize has created the connector.
     */
    BillingConnector getConnector() {
        if (connector == null) {
            throw new RuntimeException("Please call initialize of IAP first.");
        }
        return connector;
    }

    PurchaseItem getPendingPurchase() {
        return pendingPurchase == null ? null : pendingPurchase.purchase;
    }

}
