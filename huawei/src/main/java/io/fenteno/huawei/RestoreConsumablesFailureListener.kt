/*
 * Handles a failed Huawei purchase query. It logs the status code when the error is an
 * IapApiException, then logs a generic message and resumes the suspended caller with an empty
 * receipt list.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.iap.IapApiException
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class RestoreConsumablesFailureListener(val continuation: CancellableContinuation<List<PLYPurchaseReceipt>>): OnFailureListener {
    override fun onFailure(error: Exception) {
        if (error is IapApiException) {
            // The error code can be used to locate the cause of the exception.
            val returnCode = error.statusCode
            PLYLogger.e("[HuaweiServices] Error code: $returnCode", error)
        }
        PLYLogger.e("[HuaweiServices] Error fetching bought products")
        // Resuming with an empty list instead of an exception means the awaiting coroutine
        // continues as if no purchases were found.
        continuation.resume(emptyList())
    }
}
