/*
 * Shared purchase fields for subclasses: the type, the purchase time and the VerifyState.
 */
package net.vallara.internal.service.iap;

import net.vallara.service.a.IapService.VerifyState;

public abstract class PurchaseBase {

    protected String type;
    protected long purchaseTime;
    protected VerifyState state;

    protected void setPurchaseTime(long time) {
        this.purchaseTime = time;
    }

    protected void setState(VerifyState state) {
        this.state = state;
    }

    /**
     * The match against subs ignores case, so SUBS also counts; a null type is not a subscription.
     */
    protected boolean isSubscription() {
        return "subs".equalsIgnoreCase(this.type);
    }
}
