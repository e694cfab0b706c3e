/*
 * Turns the store's owned-purchases result into the distinct plans it maps to and resumes the
 * suspended caller with that collection.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GetHistorySuccessListener(
    private val continuation: CancellableContinuation<Collection<PLYPlan>>
) : OnSuccessListener<OwnedPurchasesResult> {
    override fun onSuccess(result: OwnedPurchasesResult) {
        // Entries that fail to parse are dropped rather than failing the whole history.
        val plans = result.inAppPurchaseDataList.mapNotNull {
            try {
                InAppPurchaseData(it)
            } catch (e: Exception) {
                null
            }
        }.filter { it.productId != null }
            .mapNotNull { PLYProductsManager.getPlanFromStoreProductId(it.productId) }
            .distinct()
        // Records without a product id, or whose id maps to no plan, are dropped, and distinct
        // keeps one copy of a plan bought twice; an empty history resumes with an empty list.
        continuation.resume(plans)
    }
}
