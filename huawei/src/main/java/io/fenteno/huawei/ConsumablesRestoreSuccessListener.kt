/*
 * Turns a successful owned-purchases query into receipts for a suspended consumable restore. Each
 * raw purchase string is parsed and the consumption-state filter is applied. Each remaining
 * purchase becomes a receipt carrying its product id and token, and then the caller resumes.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConsumablesRestoreSuccessListener(
    private val continuation: CancellableContinuation<List<PLYPurchaseReceipt>>
) : OnSuccessListener<OwnedPurchasesResult> {
    override fun onSuccess(result: OwnedPurchasesResult) {
        // Entries that cannot be parsed are skipped; only unconsumed purchases are kept
        val purchases = result.inAppPurchaseDataList
            .mapNotNull { try { InAppPurchaseData(it) } catch (e: Exception) { null } }
            .filter { it.consumptionState == 0 }
        val receipts = purchases.map {
            PLYPurchaseReceipt(
                productId = it.productId,
                purchaseToken = it.purchaseToken,
                isSandbox = true
            )
        }
        // An empty input list, or one where no entry parses or passes the filter, resumes the
        // caller with an empty list.
        continuation.resume(receipts)
    }
}
