/*
 * Completes a pending consume request by logging the result and resuming the shared continuation
 * with true, which consumeOwnedPurchase then returns to its caller.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult
import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConsumeSuccessListener(
    private val continuation: CancellableContinuation<Boolean>
) : OnSuccessListener<ConsumeOwnedPurchaseResult> {
    override fun onSuccess(result: ConsumeOwnedPurchaseResult?) {
        PLYLogger.internalLog("Consumed $result")
        continuation.resume(true)
    }
}
