package net.vallara.internal.service.iap;

import android.os.Handler;

import net.vallara.service.a.IapService;
import net.vallara.service.b.AcbError;

public class PurchaseNotifier {

    protected PurchaseItem purchase;
    private IapService.PurchaseListener listener;
    private Handler handler;

    /**
     * Runs on handler's thread. Error must not be null here, since its key is read before anything
     * else. A "cancelled" key wins over every other outcome.
     */
    void notifyResult(final AcbError error, final boolean succeeded) {
        if (listener != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if ("cancelled".equals(error.getKey())) {
                                listener.onCancelled();
                                return;
                            }
                            if (succeeded) {
                                listener.onVerifyFailed(error);
                                return;
                            }
                            listener.onPurchaseFailed(error);
                        }
                    }
            );
        }
    }

    /**
     * Reports the end of a batch: onCompletedWithFailure if any item failed, else onCompleted.
     */
    void notifyCompletion(final boolean hasAnyFailure) {
        if (listener != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (hasAnyFailure) {
                                listener.onCompletedWithFailure();
                                return;
                            }
                            listener.onCompleted();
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
