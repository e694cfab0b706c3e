/*
 * Handles a successful sandbox check: stores the sandbox flag on the shared HuaweiStore and
 * resumes the caller with true.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.IsSandboxActivatedResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class IsAvailableSuccessListener(
    private val store: HuaweiStore,
    private val continuation: CancellableContinuation<Boolean>
) : OnSuccessListener<IsSandboxActivatedResult> {
    override fun onSuccess(result: IsSandboxActivatedResult) {
        // Records the sandbox flag before reporting the store as available.
        store.isSandbox = result.isSandboxUser
        // The Boolean carries no sandbox information; it is true on every success.
        continuation.resume(true)
    }
}
