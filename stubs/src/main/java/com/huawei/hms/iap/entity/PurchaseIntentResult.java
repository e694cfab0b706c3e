// Stand-in for Huawei's IAP client (not the real SDK): written from the calls the store makes.
package com.huawei.hms.iap.entity;

public class PurchaseIntentResult {
    private final Status status;

    public PurchaseIntentResult(Status status) {
        this.status = status;
    }

    /** Its resolution opens the payment screen. */
    public Status getStatus() {
        return status;
    }
}
