/*
 * Converts the owned-purchases response into receipts for purchases still awaiting consumption,
 * and resumes the suspended restore caller with them.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class RestoreConsumablesSuccessListener(
    private val continuation: CancellableContinuation<List<PLYPurchaseReceipt>>
) : OnSuccessListener<OwnedPurchasesResult> {
    override fun onSuccess(result: OwnedPurchasesResult) {
        val receipts = result.inAppPurchaseDataList.mapNotNull {
            // Entries the InAppPurchaseData parser rejects are dropped rather than failing the
            // whole restore.
            try {
                InAppPurchaseData(it)
            } catch (e: Exception) {
                null
            }
        }.filter { it.consumptionState == 0 } // only purchases not consumed yet
            .map {
                PLYPurchaseReceipt(
                    productId = it.productId,
                    purchaseToken = it.purchaseToken,
                    isInitialPurchase = true
                )
            }
        // An empty or fully consumed history resumes with an empty list.
        continuation.resume(receipts)
    }
}
