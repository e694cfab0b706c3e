/*
 * Handles a failed product lookup by logging the requested ids, emitting an InAppNotAvailable
 * event on the store and resuming the caller with an empty product list rather than throwing.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.iap.IapApiException
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GetProductsFailureListener(
    private val productIds: List<String>,
    private val store: HuaweiStore,
    private val continuation: CancellableContinuation<List<HuaweiProduct>>
) : OnFailureListener {

    override fun onFailure(error: Exception) {
        if (error is IapApiException) {
            PLYLogger.e("[HuaweiServices] Error code: ${error.statusCode}", error)
        }
        PLYLogger.e("[HuaweiServices] Error fetching store products: $productIds", error)
        // Listeners hear of the failure, while the caller only sees no products.
        store.newEvent(PLYEvent.InAppNotAvailable(error))
        continuation.resume(emptyList())
    }
}
