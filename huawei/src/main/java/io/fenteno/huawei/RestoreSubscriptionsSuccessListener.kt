/*
 * Completes a waiting coroutine with receipts for subscriptions still marked valid. Raw entries
 * are parsed into InAppPurchaseData. Entries that fail to parse and entries with isSubValid false
 * are dropped. Each remaining entry becomes a PLYPurchaseReceipt that also carries its
 * subscription id.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class RestoreSubscriptionsSuccessListener(val continuation: CancellableContinuation<List<PLYPurchaseReceipt>>) : OnSuccessListener<OwnedPurchasesResult> {
    override fun onSuccess(ownedPurchaseResult: OwnedPurchasesResult) {
        continuation.resume(
            ownedPurchaseResult.inAppPurchaseDataList
                .mapNotNull {
                    try {
                        InAppPurchaseData(it)
                    } catch (e: Exception) {
                        null
                    }
                }
                .filter {
                    // Only entries reporting a valid subscription become receipts.
                    it.isSubValid
                }
                .map {
                    // The sandbox flag is set per purchase: purchaseType 0 marks the receipt as
                    // sandbox, and any other value marks it as not.
                    PLYPurchaseReceipt(
                        productId = it.productId,
                        purchaseToken = it.purchaseToken,
                        subscriptionId = it.subscriptionId,
                        isSandbox = it.purchaseType == 0
                    )
                }
        )
    }
}
