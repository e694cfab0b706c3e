// Stand-in for Huawei's IAP client (not the real SDK): written from the calls the store makes.
package com.huawei.hms.iap;

import android.content.Intent;
import com.huawei.hms.iap.entity.ProductInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's state, which a test or the example sets: the account, HMS Core, the catalogue
 * and the purchases owned. By default an account is signed in and nothing is owned or paid.
 */
public final class IapStandIn {
    public static final int NOT_SIGNED_IN = 60050;
    public static final int UPDATE_NEEDED = 1;
    public static final int UNKNOWN_ITEM = 60001;

    static final String ACTION_UPDATE = "com.huawei.hms.standin.UPDATE";
    public static final String ACTION_PAY = "com.huawei.hms.iap.standin.PAY";
    public static final String ACTION_IAP_PAGE = "com.huawei.hms.iap.standin.IAP_PAGE";
    public static final String PRODUCT_ID = "productId";
    public static final String PAGE_TYPE = "type";
    public static final String RETURN_CODE = "returnCode";
    public static final String PURCHASE_DATA = "inAppPurchaseData";
    public static final String SIGNATURE = "inAppDataSignature";
    public static final String ERROR_MESSAGE = "errMsg";

    public static boolean signedIn = true;
    public static boolean updateNeeded;
    public static boolean sandboxUser;
    /** The products on sale, each with its price type. */
    public static final List<ProductInfo> catalogue = new ArrayList<>();
    /** The purchases owned, as InAppPurchaseData JSON, by price type. */
    public static final Map<Integer, List<String>> owned = new HashMap<>();

    private static Integer failure;
    private static int purchases;

    private IapStandIn() {
    }

    public static void reset() {
        signedIn = true;
        updateNeeded = false;
        sandboxUser = false;
        catalogue.clear();
        owned.clear();
        failure = null;
    }

    /** The next call of the client fails with an IapApiException of this status code. */
    public static void failNextCall(int statusCode) {
        failure = statusCode;
    }

    static Integer takeFailure() {
        Integer taken = failure;
        failure = null;
        return taken;
    }

    public static List<String> owned(int priceType) {
        return owned.computeIfAbsent(priceType, type -> new ArrayList<>());
    }

    static ProductInfo product(String productId) throws IapApiException {
        for (ProductInfo product : catalogue) {
            if (product.getProductId().equals(productId)) {
                return product;
            }
        }
        throw new IapApiException(UNKNOWN_ITEM);
    }

    static JSONObject parse(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Records a purchase of a catalogue product as owned and answers its InAppPurchaseData. */
    public static String own(String productId) throws IapApiException, JSONException {
        ProductInfo product = product(productId);
        int number = ++purchases;
        JSONObject data = new JSONObject()
                .put("productId", productId)
                .put("purchaseToken", "token-" + number)
                .put("kind", product.getPriceType())
                .put("purchaseType", sandboxUser ? 0 : 1)
                .put("consumptionState", 0);
        if (product.getPriceType() == 2) { // a subscription
            data.put("subscriptionId", "subscription-" + number).put("subIsValid", true);
        }
        owned(product.getPriceType()).add(data.toString());
        return data.toString();
    }

    /**
     * Plays the payment screen that the Intent opened: answers the Intent it returns with this
     * outcome (0 paid, -1 failed with errMsg, 60000 cancelled, 60051 already owned); 0 records
     * the product as owned.
     */
    public static Intent paymentResult(Intent payment, int returnCode, String errMsg) throws IapApiException, JSONException {
        Intent result = new Intent().putExtra(RETURN_CODE, returnCode).putExtra(ERROR_MESSAGE, errMsg);
        if (returnCode == 0) {
            result.putExtra(PURCHASE_DATA, own(payment.getStringExtra(PRODUCT_ID))).putExtra(SIGNATURE, "");
        }
        return result;
    }
}
