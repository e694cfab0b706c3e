/*
 * Turns a failed purchase-history lookup into an empty plan collection instead of an exception, so
 * the suspended caller continues with no plans once the error is logged.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.iap.IapApiException
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GetHistoryFailureListener(
    private val continuation: CancellableContinuation<Collection<PLYPlan>>
) : OnFailureListener {
    override fun onFailure(error: Exception) {
        // Only an IapApiException carries a status code worth logging.
        if(error is IapApiException) {
            PLYLogger.e("[HuaweiServices] Error code: ${error.statusCode}", error)
        }
        PLYLogger.e("[HuaweiServices] Error fetching bought products")
        continuation.resume(emptyList())
    }
}
