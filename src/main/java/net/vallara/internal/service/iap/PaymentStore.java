/*
 * Keeps verified purchases and their details in a local SQLite database, one row per sku in each
 * of two tables. savePurchase and saveDetail write rows with REPLACE, so a second save for the
 * same sku overwrites the first. readPurchase rebuilds a PurchaseRecord from a payment row for
 * getAllPurchases and getPurchase. Writes and deletes are serialized on one lock object, while
 * reads open the readable database without taking it.
 */
package net.vallara.internal.service.iap;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import net.vallara.internal.service.utils.ServiceUtils;
import net.vallara.service.a.IapService;
import net.vallara.service.a.PurchaseDetail;
import net.vallara.service.a.PurchaseRecord;

final class PaymentStore {

    private Object lock;
    private SQLiteOpenHelper dbHelper;

    PaymentStore(Context context) {
        lock = new Object();
        // Version 1 database; onCreate builds both tables the first time the database is opened.
        dbHelper = new SQLiteOpenHelper(context, "payment.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE `payment` (`sku` TEXT PRIMARY KEY, `state` TEXT, `item_type` TEXT,"
                        + " `purchase_info` TEXT, `signature` TEXT, `google_account` TEXT,"
                        + " `google_event_id` INTEGER, `last_verify_time` INTEGER)");
                db.execSQL("CREATE TABLE `payment_detail` (`sku` TEXT PRIMARY KEY, `detail` TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Reads the cursor's current row. The purchase_info text must parse as JSON or JSONException
     * is thrown, and the state text must match a VerifyState constant name for valueOf.
     */
    private PurchaseRecord readPurchase(Cursor cursor) throws JSONException {
        String signedData = cursor.getString(cursor.getColumnIndex("purchase_info"));
        JSONObject jsonData = new JSONObject(signedData);

        PurchaseRecord purchase = new PurchaseRecord(cursor.getString(cursor.getColumnIndex("item_type")),
                jsonData, signedData, cursor.getString(cursor.getColumnIndex("signature")),
                cursor.getString(cursor.getColumnIndex("google_account")),
                cursor.getLong(cursor.getColumnIndex("google_event_id")));
        // The last_verify_time column comes back as the record's purchase time.
        purchase.setPurchaseTime(cursor.getLong(cursor.getColumnIndex("last_verify_time")));
        purchase.setState(IapService.VerifyState.valueOf(
                cursor.getString(cursor.getColumnIndex("state"))));
        return purchase;
    }

    ArrayList<PurchaseRecord> getAllPurchases() {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT * FROM `payment`", new String[0]
        );

        ArrayList<PurchaseRecord> results = new ArrayList<PurchaseRecord>();
        // Rows whose purchase_info fails to parse are left out, so the list may be shorter than
        // the table; an empty table gives an empty list.
        if (cursor.moveToFirst()) {
            do {
                try {
                    results.add(readPurchase(cursor));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    IapService.VerifyState getPurchaseState(String sku) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT `state` FROM `payment` WHERE `sku`=?",
                new String[]{
                        sku
                }
        );
        // Stays null when no row has this sku.
        IapService.VerifyState result = null;
        if (cursor.moveToFirst()) {
            result = IapService.VerifyState.valueOf(
                    cursor.getString(cursor.getColumnIndex("state")));
        }
        cursor.close();
        return result;
    }

    void saveDetail(String sku, PurchaseDetail detail) {
        Object[] params = new Object[]{
                sku,
                detail.toJsonString()
        };
        // The write goes under the lock, and REPLACE keyed on sku keeps one detail row per sku.
        synchronized (lock) {
            dbHelper.getWritableDatabase().execSQL(
                    "REPLACE INTO `payment_detail` VALUES(?,?)",
                    params
            );
        }
    }

    /**
     * The record's public key is stored in google_account, its verified time in google_event_id
     * and its verified-on value in last_verify_time. readPurchase reads these back as constructor
     * arguments and as the purchase time.
     */
    void savePurchase(PurchaseRecord purchase, IapService.VerifyState state) {
        // Column order: sku, state, item_type, purchase_info, signature,
        // google_account, google_event_id, last_verify_time
        Object[] params = new Object[]{
                purchase.getProductId(),
                state.toString(),
                purchase.getType(),
                ServiceUtils.firstNonNull(purchase.getSignedData(), ""),
                ServiceUtils.firstNonNull(purchase.getSignature(), ""),
                ServiceUtils.firstNonNull(purchase.getPublicKey(), ""),
                purchase.getVerifiedTime(),
                purchase.getVerifiedOn()
        };
        synchronized (lock) {
            dbHelper.getWritableDatabase().execSQL(
                    "REPLACE INTO `payment` VALUES(?,?,?,?,?,?,?,?)",
                    params
            );
        }
    }

    PurchaseRecord getPurchase(String sku) {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT * FROM `payment` WHERE `sku`=?",
                new String[]{
                        sku
                }
        );

        // Null when the sku has no row or its purchase_info does not parse.
        PurchaseRecord record = null;
        if (cursor.moveToFirst()) {
            try {
                record = readPurchase(cursor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return record;
    }

    /**
     * Removes the sku from both tables as two separate statements under the lock; a sku with no
     * rows deletes nothing and raises no error.
     */
    void deletePurchase(String sku) {
        synchronized (lock) {
            String[] sqls = new String[]{
                    "DELETE FROM `payment` WHERE `sku`=?",
                    "DELETE FROM `payment_detail` WHERE `sku`=?"
            };
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int numSqls = sqls.length;
            for (int i = 0; i < numSqls; i++) {
                SQLiteStatement statement = db.compileStatement(sqls[i]);
                statement.bindString(1, sku);
                statement.executeUpdateDelete();
            }
        }
    }
}
