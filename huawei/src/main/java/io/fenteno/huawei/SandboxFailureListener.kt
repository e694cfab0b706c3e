/*
 * When the sandbox check fails, the caller still resumes with true, and the store's sandbox flag
 * stays unchanged.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SandboxFailureListener(
    private val continuation: CancellableContinuation<Boolean>,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        continuation.resume(true)
    }
}
