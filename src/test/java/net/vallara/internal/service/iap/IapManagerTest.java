package net.vallara.internal.service.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.vallara.service.AcbService;
import net.vallara.service.a.IapService;
import net.vallara.service.a.PurchaseRecord;
import net.vallara.service.b.AcbError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solitaire.AppRunner;

/**
 * Each test gets a fresh application and a fresh loopback receipt server; the billing service is
 * bound in place of the store's own, so tests decide which products can be bought and which
 * receipts pass.
 */
@RunWith(AppRunner.class)
@Config(application = Application.class)
public class IapManagerTest {
    private static final String URL_SETTING = "net.vallara.service.receipt_verify_url";

    private Application app;
    private InAppBillingService billing;
    private ReceiptServer server;
    /**
     * Listener callbacks add to this list while await() polls it from the test thread, so it is
     * synchronized.
     */
    private final List<String> told = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ReceiptServer();
        // Points receipt verification at this test's loopback server; the server.requests
        // assertions depend on it. It is set before AcbService.initialize runs.
        System.setProperty(URL_SETTING, server.verifyUrl());
        billing = new InAppBillingService(app);
        // The host's billing service is the stand-in.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        AcbService.initialize(app);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the property so the dead server's URL does not carry into later tests in the same
        // JVM.
        System.clearProperty(URL_SETTING);
    }

    /**
     * Polls up to 2000 times with 10 ms sleeps, about 20 s. It returns quietly on timeout and
     * leaves the failure to the assertions after it. Each round drains the main looper so
     * callbacks posted there can run.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last drain, so callbacks posted just as the condition became true have run before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Buys the item the way the app does and plays the store screen with the stand-in's answer. */
    private void buy(String sku, IapService.ProductType type) throws InterruptedException {
        IapManager.getInstance().purchase(new PurchaseItem(sku, type, null), new IapService.PurchaseListener() {
            public void onPurchasing() { told.add("purchasing"); }
            public void onPurchased(AcbError error) { told.add("purchased"); }
            public void onVerifying() { told.add("verifying"); }
            public void onVerified(AcbError error) { told.add("verified"); }
            public void onShouldVerify() { told.add("shouldVerify"); }
            public void onCancelled() { told.add("cancelled"); }
            public void onPurchaseFailed(AcbError error) { told.add("purchaseFailed " + error.getKey()); }
            public void onVerifyFailed(AcbError error) { told.add("verifyFailed " + error.getKey()); }
            public void onCompleted() { told.add("completed"); }
            public void onCompletedWithFailure() { told.add("completedWithFailure"); }
        });
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(PurchaseActivity.class, started).setup().get();
        // The flow ends one of two ways: a callback fires before any store screen (an unpaid item
        // ends "cancelled"), or the activity asks for the store's IntentSender.
        await(() -> !told.isEmpty() || shadowOf(activity).getLastIntentSenderRequest() != null);
        // The store screen is answered only when no callback has fired yet. Otherwise the purchase
        // has already ended.
        if (told.isEmpty()) {
            shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, billing.getBuyResult());
        }
    }

    private String savedState(String sku) {
        PurchaseRecord record = new PaymentStore(app).getPurchase(sku);
        // Null means no record for the product. Otherwise it is the name of the saved verify
        // state, for example "VERIFIED".
        return record == null ? null : String.valueOf(record.state);
    }

    @Test
    public void unpaidPurchaseEndsCancelled() throws Exception {
        buy("coins", IapService.ProductType.CONSUMABLE);

        // The product was never allowed for purchase, so only "cancelled" is reported and nothing
        // is left pending or saved.
        assertEquals(Arrays.asList("cancelled"), told);
        assertNull(IapManager.getInstance().getPendingPurchase());
        assertNull(savedState("coins"));
    }

    @Test
    public void paidConsumableIsVerifiedConsumedAndReported() throws Exception {
        billing.allowPurchase("coins");
        server.accept("coins");
        buy("coins", IapService.ProductType.CONSUMABLE);
        await(() -> told.size() == 2);

        // Both completion callbacks are expected, and in this order.
        assertEquals(Arrays.asList("completedWithFailure", "completed"), told);
        // A consumable triggers exactly one verify request and no detail request.
        assertEquals(Arrays.asList("/receipt/verify coins"), server.requests);
        // A verified consumable is consumed: the store holds no owned inapp purchase, and no local
        // record is kept.
        assertEquals(0, billing.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertNull(savedState("coins"));
    }

    @Test
    public void verifiedSubscriptionIsKeptWithItsDetail() throws Exception {
        billing.allowPurchase("vip");
        server.accept("vip");
        buy("vip", IapService.ProductType.SUBSCRIPTION);
        await(() -> told.size() == 2);

        assertEquals(Arrays.asList("completedWithFailure", "completed"), told);
        // Unlike a consumable, a subscription gets a second request for its detail once
        // verification passes.
        assertEquals(Arrays.asList("/receipt/verify vip", "/receipt/verify_detail vip"), server.requests);
        assertEquals("VERIFIED", savedState("vip"));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("payment.db").getPath(), null, 0);
             Cursor detail = db.rawQuery("SELECT `detail` FROM `payment_detail` WHERE `sku`=?", new String[]{"vip"})) {
            detail.moveToFirst();
            // This is the "data" object the receipt server returns for an accepted product, stored
            // verbatim.
            assertEquals("{\"productId\":\"vip\",\"autoRenewing\":true}", detail.getString(0));
        }
    }

    @Test
    public void invalidReceiptIsConsumedAndReportedAsVerifyFailure() throws Exception {
        billing.allowPurchase("coins");
        buy("coins", IapService.ProductType.NON_CONSUMABLE);
        await(() -> told.size() == 2);

        // The server rejects "coins" (meta code 400) because it was never accepted. Even bought as
        // NON_CONSUMABLE, the purchase is consumed and its record dropped.
        assertEquals(Arrays.asList("completedWithFailure", "verifyFailed invalid_receipt"), told);
        assertEquals(0, billing.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertNull(savedState("coins"));
    }

    @Test
    public void purchaseStaysSavedWhenTheReceiptServerFails() throws Exception {
        billing.allowPurchase("coins");
        server.broken = true;
        buy("coins", IapService.ProductType.CONSUMABLE);
        await(() -> told.size() == 2);

        // A meta code of 500 yields bad_response_received rather than invalid_receipt.
        assertEquals(Arrays.asList("completedWithFailure", "verifyFailed bad_response_received"), told);
        // An unanswered verification keeps the purchase: its record stays SHOULD_VERIFY and the
        // store still owns it.
        assertEquals("SHOULD_VERIFY", savedState("coins"));
        assertEquals(1, billing.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void queryReconcilesOwnedPurchasesWithTheStore() throws Exception {
        billing.own("gems", "inapp", "{}");
        // "gone" is saved locally as VERIFIED and then consumed in the store. Its record is stale,
        // and the query has to remove it.
        String gone = billing.own("gone", "inapp", "{}");
        new PaymentStore(app).savePurchase(new PurchaseRecord("inapp", new JSONObject(gone), gone, "", "", 0),
                IapService.VerifyState.VERIFIED);
        billing.consumePurchase(3, app.getPackageName(), new JSONObject(gone).getString("purchaseToken"));
        List<String> broadcasts = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("net.vallara.service.iap.inventory_did_update"));
        List<String> owned = new ArrayList<String>();
        IapManager.getInstance().queryInventory(true, (records, error) -> {
            for (PurchaseRecord record : records) {
                owned.add(record.getProductId());
            }
        });
        await(() -> !owned.isEmpty());

        // Only what the store still owns is reported. The newly seen "gems" is saved as
        // SHOULD_VERIFY.
        assertEquals(Arrays.asList("gems"), owned);
        assertEquals("SHOULD_VERIFY", savedState("gems"));
        assertNull(savedState("gone"));
        // Reconciliation announces the update with exactly one local broadcast.
        assertEquals(Arrays.asList("net.vallara.service.iap.inventory_did_update"), broadcasts);
    }
}
