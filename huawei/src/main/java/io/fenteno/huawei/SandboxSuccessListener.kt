/*
 * Stores on the store whether the current user is a sandbox user, then resumes the sandbox check
 * with true.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.IsSandboxActivatedResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SandboxSuccessListener(
    private val store: HuaweiStore,
    private val continuation: CancellableContinuation<Boolean>,
) : OnSuccessListener<IsSandboxActivatedResult> {
    override fun onSuccess(result: IsSandboxActivatedResult) {
        // This is set before resuming, so code running after the check reads the new value.
        store.isSandbox = result.isSandboxUser
        continuation.resume(true)
    }
}
