/*
 * In-memory cache of owned purchases and subscription details, filled by an InventoryQuery.
 * refresh queues its callers while one query runs. When the query returns, the purchase map is
 * replaced and each subscription's details are fetched through ReceiptVerifier, and
 * onFetchFinished notifies every queued caller only after the last of those fetches ends. The
 * loaded flag is set only by a successful query, and it lets later refreshes without needDetails
 * answer from the cache.
 */
package net.vallara.internal.service.iap;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import net.vallara.internal.service.utils.Logger;
import net.vallara.internal.service.utils.ValueCallback;
import net.vallara.service.a.PurchaseDetail;
import net.vallara.service.a.PurchaseRecord;
import net.vallara.service.b.AcbError;

final class Inventory {
    private boolean loaded = false;
    private final HashMap<String, PurchaseRecord> purchasesBySku = new HashMap<String, PurchaseRecord>();
    private final HashMap<String, PurchaseDetail> detailsBySku = new HashMap<String, PurchaseDetail>();
    /**
     * Non-null while a query is running, so later refresh calls only add their callback.
     */
    private InventoryQuery fetchTask;
    /**
     * Detail fetches still outstanding for the current refresh, keyed by sku; the refresh
     * completes when this map empties.
     */
    private final HashMap<String, ReceiptVerifier> pendingDetailFetches = new HashMap<String, ReceiptVerifier>();
    private final ArrayList<ValueCallback<Inventory>> listeners = new ArrayList<ValueCallback<Inventory>>();

    /**
     * Notifies and clears the waiting callbacks with the query's error, never a detail-fetch
     * error. A failed query leaves loaded unchanged.
     */
    private void onFetchFinished(AcbError error) {
        this.fetchTask = null;
        if (error == null) {
            this.loaded = true;
        }
        if (!this.listeners.isEmpty()) {
            for (ValueCallback<Inventory> callback : this.listeners) {
                callback.onResult(this, error);
            }
            this.listeners.clear();
        }
    }

    PurchaseRecord getPurchase(String sku) {
        return purchasesBySku.get(sku);
    }

    /**
     * Runs a receipt verification with verify(true) and turns the 'data' object of its extra
     * response into a PurchaseDetail. A missing object gives bad_response_received, and a verifier
     * error passes through.
     */
    void fetchSkuDetails(Context context, final PurchaseRecord purchaseRecord, final ValueCallback<PurchaseDetail> callback) {
        new ReceiptVerifier(context, purchaseRecord, new ValueCallback<ReceiptVerifier.VerifyResult>() {
            @Override
            public void onResult(ReceiptVerifier.VerifyResult result, AcbError error) {
                if (result != null) {
                    JSONObject json = result.extra.optJSONObject("data");
                    if (json != null) {
                        callback.onResult(new PurchaseDetail(json), null);
                        return;
                    } else {
                        error = new AcbError("bad_response_received", "'data' is not object.");
                    }
                }
                callback.onResult(null, error);
            }
        }).verify(true);
    }

    void refresh(final Context context, boolean needDetails, ValueCallback<Inventory> callback) {
        if (!needDetails && loaded) {
            if (callback != null) {
                callback.onResult(this, null);
            }
            return;
        }
        if (callback != null) {
            this.listeners.add(callback);
        }
        if (fetchTask != null) {
            return;
        }
        final Inventory that = this;
        fetchTask = new InventoryQuery(context, new ValueCallback<ArrayList<PurchaseRecord>>() {
            @Override
            public void onResult(ArrayList<PurchaseRecord> purchaseRecords, final AcbError error) {
                new Logger(Inventory.class.getSimpleName()).log("inventory did query:" + purchaseRecords, "error:" + error);
                if (purchaseRecords != null) {
                    // The map is rebuilt from the query result, so purchases added locally in the
                    // meantime are dropped unless the query returns them.
                    synchronized (purchasesBySku) {
                        purchasesBySku.clear();
                        for (PurchaseRecord record : purchaseRecords) {
                            purchasesBySku.put(record.getProductId(), record);
                        }
                    }
                    for (PurchaseRecord record : purchaseRecords) {
                        if (!record.isSubscription()) {
                            continue;
                        }
                        final String sku = record.getProductId();
                        // Details that fail to load are skipped, but the sku still leaves the
                        // pending map so the refresh can finish.
                        ReceiptVerifier verifier = new ReceiptVerifier(context, record, new ValueCallback<ReceiptVerifier.VerifyResult>() {
                            @Override
                            public void onResult(ReceiptVerifier.VerifyResult result, AcbError detailError) {
                                if (result != null) {
                                    JSONObject json = result.extra.optJSONObject("data");
                                    PurchaseDetail details = json == null ? null : new PurchaseDetail(json);
                                    if (details != null) {
                                        that.putDetails(sku, details);
                                    }
                                }
                                pendingDetailFetches.remove(sku);
                                if (pendingDetailFetches.isEmpty()) {
                                    // Finishes with the inventory query's error.
                                    onFetchFinished(error);
                                }
                            }
                        });
                        // Every verifier is registered before any of them starts, so the pending
                        // map cannot empty early while others are still being added.
                        pendingDetailFetches.put(sku, verifier);
                    }
                }
                // Example: a query returning two consumables and no subscriptions leaves the map
                // empty, so callers are notified at once. A single subscription delays
                // notification until its detail fetch returns.
                if (pendingDetailFetches.isEmpty()) {
                    onFetchFinished(error);
                } else {
                    for (ReceiptVerifier verifier : pendingDetailFetches.values()) {
                        verifier.verify(true);
                    }
                }
            }
        });
        fetchTask.start();
    }

    void putDetails(String productId, PurchaseDetail details) {
        detailsBySku.put(productId, details);
    }

    void addPurchase(PurchaseRecord purchaseRecord) {
        purchasesBySku.put(purchaseRecord.getProductId(), purchaseRecord);
    }

    boolean isLoaded() {
        return loaded;
    }

    ArrayList<PurchaseRecord> getPurchases() {
        // Returns a new list, so callers can hold it while the map changes.
        return new ArrayList<PurchaseRecord>(purchasesBySku.values());
    }

    void removePurchase(String productId) {
        if (purchasesBySku.containsKey(productId)) {
            purchasesBySku.remove(productId);
        }
    }

    PurchaseDetail getDetails(String productId) {
        return detailsBySku.get(productId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + purchasesBySku + ")";
    }

}
