/*
 * When the availability check's task fails, the exception is dropped and the suspended caller
 * resumes with true.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class IsAvailableFailureListener(
    private val continuation: CancellableContinuation<Boolean>
) : OnFailureListener {
    override fun onFailure(error: Exception) {
        continuation.resume(true)
    }
}
