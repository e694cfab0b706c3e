/*
 * Ends a suspended purchase-history lookup when the store query fails. It logs any store status
 * code and resumes with an empty plan collection, so callers see no purchases rather than an
 * error.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.iap.IapApiException
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class PurchaseHistoryFailureListener(
    private val continuation: CancellableContinuation<Collection<PLYPlan>>
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        if( e is IapApiException ) {
            PLYLogger.e("[HuaweiServices] Error code: ${e.statusCode}", e)
        }
        PLYLogger.e("[HuaweiServices] Error fetching bought products")
        continuation.resume(emptyList())
    }
}
