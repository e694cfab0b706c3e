// Stand-in for Huawei's IAP client (not the real SDK): written from the calls the store makes.
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
    private final String consumePurchaseData;

    /** consumePurchaseData is the consumed purchase as InAppPurchaseData JSON. */
    public ConsumeOwnedPurchaseResult(String consumePurchaseData) {
        this.consumePurchaseData = consumePurchaseData;
    }

    @Override
    public String toString() {
        return consumePurchaseData;
    }
}
