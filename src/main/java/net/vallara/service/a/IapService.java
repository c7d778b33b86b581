/*
 * Represents the purchase of one item. It passes the item and a listener to PurchaseNotifier and
 * defines the product kinds, the verification states and the callbacks a purchase can report.
 */
package net.vallara.service.a;

import net.vallara.internal.service.iap.PurchaseItem;
import net.vallara.internal.service.iap.PurchaseNotifier;
import net.vallara.service.b.AcbError;

public class IapService extends PurchaseNotifier {

    public enum ProductType {
        CONSUMABLE,
        NON_CONSUMABLE,
        SUBSCRIPTION
    }

    public enum VerifyState {
        NONE,           // 未开始购买
        PURCHASING,     // 购买中
        VERIFYING,      // 验证中
        SHOULD_VERIFY,  // 待验证
        VERIFIED        // 已验证
    }

    /**
     * A purchase of the item; the listener is told on the caller's thread.
     */
    public IapService(PurchaseItem item, PurchaseListener listener) {
        super(item, listener);
    }

    /**
     * Callbacks for each step of a purchase. This class only hands the listener to the base
     * constructor, so PurchaseNotifier decides which callbacks fire and in what order.
     */
    public interface PurchaseListener {
        void onPurchasing();

        void onPurchased(AcbError error);

        void onVerifying();

        void onVerified(AcbError error);

        void onShouldVerify();

        void onCancelled();

        void onPurchaseFailed(AcbError error);

        void onVerifyFailed(AcbError error);

        void onCompleted();

        void onCompletedWithFailure();
    }
}
