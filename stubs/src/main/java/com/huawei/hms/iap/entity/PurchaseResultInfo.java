// Stand-in for Huawei's IAP client (not the real SDK): written from the calls the store makes.
package com.huawei.hms.iap.entity;

/** What the payment screen returned. */
public class PurchaseResultInfo {
    private final int returnCode;
    private final String inAppPurchaseData;
    private final String inAppDataSignature;
    private final String errMsg;

    public PurchaseResultInfo(int returnCode, String inAppPurchaseData, String inAppDataSignature, String errMsg) {
        this.returnCode = returnCode;
        this.inAppPurchaseData = inAppPurchaseData;
        this.inAppDataSignature = inAppDataSignature;
        this.errMsg = errMsg;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getInAppPurchaseData() {
        return inAppPurchaseData;
    }

    public String getInAppDataSignature() {
        return inAppDataSignature;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
