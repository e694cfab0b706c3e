/*
 * Suspends until the HMS IAP client reports the consume outcome: the success listener resumes with
 * true, and the failure listener throws the task's exception into the caller.
 */
package io.fenteno.huawei

import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun consumeOwnedPurchase(
    store: HuaweiStore,
    receipt: PLYPurchaseReceipt
): Boolean = suspendCancellableCoroutine<Boolean> { continuation ->
    val req = ConsumeOwnedPurchaseReq().apply {
        // The receipt's token identifies which owned purchase is consumed.
        purchaseToken = receipt.purchaseToken
    }
    Iap.getIapClient(store.context).consumeOwnedPurchase(req).addOnSuccessListener(
        ConsumeSuccessListener(continuation)
    ).addOnFailureListener(
        ConsumeFailureListener(continuation)
    )
}
