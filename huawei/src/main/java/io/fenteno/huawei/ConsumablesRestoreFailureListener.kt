/*
 * Ends a suspended restore of consumable purchases when the store query fails. It logs the error
 * and resumes the caller with an empty receipt list instead of throwing.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.iap.IapApiException
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConsumablesRestoreFailureListener(
    private val continuation: CancellableContinuation<List<PLYPurchaseReceipt>>
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        // Only store API exceptions carry a status code, so only those get the extra log line.
        if(e is IapApiException) {
            PLYLogger.e("[HuaweiServices] Error code: ${e.statusCode}", e)
        }
        PLYLogger.e("[HuaweiServices] Error fetching bought products")
        continuation.resume(emptyList())
    }
}
