// Stand-in for the host SDK (io.fenteno.models): the host's errors, plans, products and receipts.
package io.fenteno.models

import io.fenteno.ext.DistributionType

sealed class PLYError : Throwable() {
    data object HuaweiAccountNotLogged : PLYError()
    data object PaymentCancelled : PLYError()

    class Unknown : PLYError() {
        override var message: String? = null
    }
}

data class PLYPlan(
    val vendorId: String,
    val name: String,
    val store_product_id: String?,
    val type: DistributionType,
)

data class PLYProduct(val plans: List<PLYPlan>)

class PLYPromoOffer

data class PLYPurchaseReceipt(
    val productId: String,
    val purchaseToken: String,
    val subscriptionId: String? = null,
    val isSandbox: Boolean = false,
    val isInitialPurchase: Boolean = false,
)
