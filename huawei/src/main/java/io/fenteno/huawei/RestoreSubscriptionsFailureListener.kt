/*
 * Handles a failed subscription query. An IapApiException has its status code logged, a generic
 * error is logged in every case, and the suspended caller resumes with no receipts.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.iap.IapApiException
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class RestoreSubscriptionsFailureListener(val continuation: CancellableContinuation<List<PLYPurchaseReceipt>>): OnFailureListener {
    override fun onFailure(error: Exception) {
        if (error is IapApiException) {
            // The error code can be used to locate the cause of the exception.
            val returnCode = error.statusCode
            PLYLogger.e("[HuaweiServices] Error code: $returnCode", error)
        }
        PLYLogger.e("[HuaweiServices] Error fetching bought products")
        // An empty list is returned instead of an exception, so the awaiting coroutine proceeds
        // normally with nothing to restore.
        continuation.resume(emptyList())
    }
}
