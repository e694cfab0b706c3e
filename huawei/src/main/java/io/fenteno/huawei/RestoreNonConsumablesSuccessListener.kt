/*
 * Completes a waiting coroutine with the purchases returned by a successful owned-purchases query.
 * Each raw entry of inAppPurchaseDataList is parsed into InAppPurchaseData, and each parsed entry
 * becomes one PLYPurchaseReceipt.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class RestoreNonConsumablesSuccessListener(val continuation: CancellableContinuation<List<PLYPurchaseReceipt>>,
                                           val store: HuaweiStore) : OnSuccessListener<OwnedPurchasesResult> {
    override fun onSuccess(ownedPurchaseResult: OwnedPurchasesResult) {
        continuation.resume(
            ownedPurchaseResult.inAppPurchaseDataList
                .mapNotNull {
                    // An entry that fails to parse becomes null and is dropped, so one bad entry
                    // does not discard the rest of the list.
                    try {
                        InAppPurchaseData(it)
                    } catch (e: Exception) {
                        null
                    }
                }
                .map {
                    // The sandbox flag comes from the store's isSandbox setting, not from each
                    // purchase as in the subscription listener.
                    PLYPurchaseReceipt(
                        productId = it.productId,
                        purchaseToken = it.purchaseToken,
                        isSandbox = store.isSandbox
                    )
                }
        )
    }
}
