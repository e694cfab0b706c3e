/*
 * Resumes a suspended product lookup with every product the store returned. It logs the raw list
 * and then converts each entry into the library's product type.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.ProductInfoResult
import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ProductsSuccessListener(
    private val continuation: CancellableContinuation<List<HuaweiProduct>>
) : OnSuccessListener<ProductInfoResult> {
    override fun onSuccess(result: ProductInfoResult) {
        PLYLogger.d("[HuaweiServices] Found products: ${result.productInfoList}")
        // The converted list keeps the order of the store's result list.
        continuation.resume(
            result.productInfoList.map { HuaweiProduct.fromProduct(it) }
        )
    }
}
