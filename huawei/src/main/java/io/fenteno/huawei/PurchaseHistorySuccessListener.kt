/*
 * Maps a successful owned-purchases query to the plans the user holds. Parsable entries with a
 * product id are looked up in the product manager. Ids with no matching plan are dropped, and
 * duplicates collapse so each plan appears once.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class PurchaseHistorySuccessListener(
    private val continuation: CancellableContinuation<Collection<PLYPlan>>
) : OnSuccessListener<OwnedPurchasesResult> {
    override fun onSuccess(result: OwnedPurchasesResult) {
        // Entries that cannot be parsed are skipped
        val inAppPurchaseDataList = result.inAppPurchaseDataList
            .mapNotNull { try { InAppPurchaseData(it) } catch (e: Exception) { null } }
            .filter { it.productId != null }
        val plans = inAppPurchaseDataList.map {
            PLYProductsManager.getPlanFromStoreProductId(it.productId)
        }.filterNotNull().distinct()
        continuation.resume(plans)
    }
}
