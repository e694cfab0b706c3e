/*
 * Handles a failed product lookup. It logs any store status code and the requested ids, posts an
 * in-app-not-available event through the store, and then resumes the caller with no products
 * rather than throwing.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.iap.IapApiException
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ProductsFailureListener(
    private val productIds: List<String>,
    private val store: HuaweiStore,
    private val continuation: CancellableContinuation<List<HuaweiProduct>>
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        if( e is IapApiException ) {
            PLYLogger.e("[HuaweiServices] Error code: ${e.statusCode}", e)
        }
        PLYLogger.e("[HuaweiServices] Error fetching store products: $productIds", e)
        // Posted before resuming, so the event exists before the caller continues with its empty
        // result.
        store.newEvent(PLYEvent.InAppNotAvailable(e))
        continuation.resume(emptyList())
    }
}
