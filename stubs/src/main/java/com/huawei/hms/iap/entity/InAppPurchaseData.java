// Stand-in for Huawei's IAP client (not the real SDK): written from the calls the store makes.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, parsed from its JSON. */
public class InAppPurchaseData {
    private final String productId;
    private final String purchaseToken;
    private final String subscriptionId;
    private final int kind;
    private final int purchaseType;
    private final int consumptionState;
    private final boolean subValid;

    /** Throws JSONException on data that is not a purchase. */
    public InAppPurchaseData(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        productId = json.getString("productId");
        purchaseToken = json.getString("purchaseToken");
        subscriptionId = json.optString("subscriptionId", null);
        kind = json.optInt("kind");
        purchaseType = json.optInt("purchaseType", -1);
        consumptionState = json.optInt("consumptionState");
        subValid = json.optBoolean("subIsValid");
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    /** The price type of the product bought. */
    public int getKind() {
        return kind;
    }

    /** 0 for a sandbox tester's purchase. */
    public int getPurchaseType() {
        return purchaseType;
    }

    /** 0 while a consumable is not consumed yet. */
    public int getConsumptionState() {
        return consumptionState;
    }

    public boolean isSubValid() {
        return subValid;
    }
}
