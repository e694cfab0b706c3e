/*
 * Fails the suspended consume call by logging the task's exception and resuming the shared
 * continuation with it, so the awaiting caller sees it thrown.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class ConsumeFailureListener(
    private val continuation: CancellableContinuation<Boolean>
) : OnFailureListener {
    override fun onFailure(error: Exception) {
        PLYLogger.e("Failure to consume purchase", error)
        continuation.resumeWithException(error)
    }
}
