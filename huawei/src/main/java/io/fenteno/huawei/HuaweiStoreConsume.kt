/*
 * Suspends the caller while the store consumes the one purchase named by the receipt's token. It
 * resumes with true on success. On failure it rethrows the store's exception, so callers must
 * handle errors themselves.
 */
package io.fenteno.huawei

import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal suspend fun HuaweiStore.consumeOwnedPurchase(
    purchaseReceipt: PLYPurchaseReceipt,
): Boolean = suspendCancellableCoroutine { continuation ->
    val consumeReq = ConsumeOwnedPurchaseReq()
    consumeReq.purchaseToken = purchaseReceipt.purchaseToken
    Iap.getIapClient(context).consumeOwnedPurchase(consumeReq)
        .addOnSuccessListener { result ->
            PLYLogger.internalLog("Consumed $result")
            continuation.resume(true)
        }.addOnFailureListener { e ->
            PLYLogger.e("Failure to consume purchase", e)
            // Unlike the restore and lookup listeners, a failure here reaches the caller as an
            // exception, not as a default value.
            continuation.resumeWithException(e)
        }
}
