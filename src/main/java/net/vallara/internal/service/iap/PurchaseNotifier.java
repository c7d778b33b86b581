package net.vallara.internal.service.iap;

import android.os.Handler;

import net.vallara.internal.service.utils.ServiceUtils;
import net.vallara.service.a.IapService;
import net.vallara.service.b.AcbError;

public class PurchaseNotifier {

    protected PurchaseItem purchase;
    private IapService.PurchaseListener listener;
    private Handler handler;

    protected PurchaseNotifier(PurchaseItem purchase, IapService.PurchaseListener listener) {
        this.purchase = purchase;
        this.listener = listener;
        this.handler = ServiceUtils.getHandler(null);
    }

    /**
     * Runs on handler's thread. Error must not be null here, since its key is read before anything
     * else. A "cancelled" key wins over every other outcome; purchaseFailed tells a failed purchase
     * from a failed verification.
     */
    void notifyResult(final AcbError error, final boolean purchaseFailed) {
        if (listener != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if ("cancelled".equals(error.getKey())) {
                                listener.onCancelled();
                                return;
                            }
                            if (purchaseFailed) {
                                listener.onPurchaseFailed(error);
                                return;
                            }
                            listener.onVerifyFailed(error);
                        }
                    }
            );
        }
    }

    /**
     * Reports the end of a purchase: onCompleted once verified, else onCompletedWithFailure.
     */
    void notifyCompletion(final boolean verified) {
        if (listener != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (verified) {
                                listener.onCompleted();
                                return;
                            }
                            listener.onCompletedWithFailure();
                        }
                    }
            );
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                '(' +
                "sku=" + purchase.sku +
                ",type=" + purchase.getTypeName() +
                ",payload=" + purchase.getPayload() +
                ')';
    }
}
