/*
 * Resumes a pending product lookup with the product infos the store returned, each converted
 * through HuaweiProduct.fromProduct and kept in the order the service gave.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.ProductInfoResult
import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GetProductsSuccessListener(
    private val continuation: CancellableContinuation<List<HuaweiProduct>>
) :
    OnSuccessListener<ProductInfoResult> {
    override fun onSuccess(result: ProductInfoResult) {
        PLYLogger.d("[HuaweiServices] Found products: ${result.productInfoList}")
        // An empty productInfoList yields an empty list, not an error.
        continuation.resume(result.productInfoList.map { HuaweiProduct.fromProduct(it) })
    }
}
