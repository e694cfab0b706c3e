/*
 * Logs a failed purchase query and completes the waiting coroutine with an empty list. When the
 * error is an IapApiException, its status code is written to the log first.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.iap.IapApiException
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class RestoreNonConsumablesFailureListener(val continuation: CancellableContinuation<List<PLYPurchaseReceipt>>): OnFailureListener {
    override fun onFailure(error: Exception) {
        if (error is IapApiException) {
            // The error code can be used to locate the cause of the exception.
            val returnCode = error.statusCode
            PLYLogger.e("[HuaweiServices] Error code: $returnCode", error)
        }
        PLYLogger.e("[HuaweiServices] Error fetching bought products")
        // The caller receives zero receipts here rather than a thrown error, so it cannot tell a
        // failure from an empty account.
        continuation.resume(emptyList())
    }
}
