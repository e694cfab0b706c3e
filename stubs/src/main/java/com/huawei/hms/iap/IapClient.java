// Stand-in for Huawei's IAP client (not the real SDK): written from the calls the store makes.
package com.huawei.hms.iap;

import android.content.Intent;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.ResolvableApiException;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.iap.entity.Status;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/** Answers from the service's state in IapStandIn; each task is complete when returned. */
public final class IapClient {

    private interface Answer<T> {
        T get() throws ApiException, JSONException;
    }

    private static <T> Task<T> answer(Answer<T> answer) {
        // A code queued by IapStandIn.failNextCall fails whichever call comes next, before its
        // answer runs, so that call changes nothing in IapStandIn; the real client fails only on
        // what the service answers.
        Integer failure = IapStandIn.takeFailure();
        if (failure != null) {
            return Task.forException(new IapApiException(failure));
        }
        try {
            return Task.forResult(answer.get());
        } catch (ApiException | JSONException e) {
            return Task.forException(e);
        }
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        return answer(() -> {
            if (IapStandIn.updateNeeded) {
                throw new ResolvableApiException(new Status(IapStandIn.UPDATE_NEEDED, new Intent(IapStandIn.ACTION_UPDATE)));
            }
            if (!IapStandIn.signedIn) {
                // This status carries no resolution, unlike the real client, whose not-signed-in
                // status has the sign-in screen as its resolution for startResolutionForResult.
                throw new IapApiException(IapStandIn.NOT_SIGNED_IN);
            }
            return new IsEnvReadyResult();
        });
    }

    public Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req) {
        return answer(() -> new IsSandboxActivatedResult(IapStandIn.sandboxUser));
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        return answer(() -> {
            List<ProductInfo> found = new ArrayList<>();
            for (ProductInfo product : IapStandIn.catalogue) {
                if (product.getPriceType() == req.getPriceType() && req.getProductIds().contains(product.getProductId())) {
                    found.add(product);
                }
            }
            return new ProductInfoResult(found);
        });
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        // Consumed consumables stay in this list, since consumeOwnedPurchase only sets their
        // consumptionState to 1; the real service answers only consumables that are not consumed
        // yet.
        return answer(() -> new OwnedPurchasesResult(new ArrayList<>(IapStandIn.owned(req.getPriceType()))));
    }

    /** Every purchase of the price type, consumed and expired ones too. */
    public Task<OwnedPurchasesResult> obtainOwnedPurchaseRecord(OwnedPurchasesReq req) {
        return obtainOwnedPurchases(req);
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return answer(() -> {
            ProductInfo product = IapStandIn.product(req.getProductId());
            Intent payment = new Intent(IapStandIn.ACTION_PAY).putExtra(IapStandIn.PRODUCT_ID, product.getProductId());
            return new PurchaseIntentResult(new Status(0, payment));
        });
    }

    /** Marks the owned, unconsumed purchase with the request's token consumed. */
    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        return answer(() -> {
            for (List<String> purchases : IapStandIn.owned.values()) {
                for (int i = 0; i < purchases.size(); i++) {
                    JSONObject purchase = IapStandIn.parse(purchases.get(i));
                    if (purchase != null && req.getPurchaseToken().equals(purchase.optString("purchaseToken"))
                            && purchase.optInt("consumptionState") == 0) {
                        purchases.set(i, purchase.put("consumptionState", 1).toString());
                        return new ConsumeOwnedPurchaseResult(purchases.get(i));
                    }
                }
            }
            throw new IapApiException(IapStandIn.UNKNOWN_ITEM);
        });
    }

    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
        return answer(() -> new StartIapActivityResult(new Intent(IapStandIn.ACTION_IAP_PAGE)
                .putExtra(IapStandIn.PAGE_TYPE, req.getType())
                .putExtra(IapStandIn.PRODUCT_ID, req.getSubscribeProductId())));
    }

    /** Reads what the payment screen returned. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(
                data.getIntExtra(IapStandIn.RETURN_CODE, -1),
                data.getStringExtra(IapStandIn.PURCHASE_DATA),
                data.getStringExtra(IapStandIn.SIGNATURE),
                data.getStringExtra(IapStandIn.ERROR_MESSAGE));
    }
}
