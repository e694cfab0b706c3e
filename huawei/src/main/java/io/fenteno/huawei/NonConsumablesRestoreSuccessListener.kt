/*
 * Turns a successful owned-purchases query into receipts for a suspended non-consumable restore.
 * Nothing is filtered by consumption state. Each receipt takes its sandbox flag from the store's
 * field as it reads when this callback runs, so the flag depends on what was stored there before.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class NonConsumablesRestoreSuccessListener(
    private val continuation: CancellableContinuation<List<PLYPurchaseReceipt>>,
    private val store: HuaweiStore
) : OnSuccessListener<OwnedPurchasesResult> {
    override fun onSuccess(result: OwnedPurchasesResult) {
        // Entries that cannot be parsed are skipped
        val purchases = result.inAppPurchaseDataList
            .mapNotNull { try { InAppPurchaseData(it) } catch (e: Exception) { null } }
        val receipts = purchases.map {
           PLYPurchaseReceipt(
                productId = it.productId,
                purchaseToken = it.purchaseToken,
                isSandbox = store.isSandbox
            )
        }
        continuation.resume(receipts)
    }
}
