/*
 * Collects subscription, consumable and non-consumable receipts, reports a restore event for each,
 * then validates them one at a time. With no receipts it sends a failure event, sets a no-products
 * state and stops. Validation runs only for receipts whose product id matches a plan in stored
 * products.
 */
package io.fenteno.huawei

import io.fenteno.billing.Store
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPurchaseReceipt

internal suspend fun HuaweiStore.restorePurchases(isSilent: Boolean, triedToPurchaseProductId: String?) {
    val receipts = mutableListOf<PLYPurchaseReceipt>()
    receipts.addAll(restoreSubscriptions())
    receipts.addAll(restoreConsumables())
    receipts.addAll(restoreNonConsumables())

    if (receipts.isEmpty()) {
        newEvent(PLYEvent.RestoreFailed(null, null))
        updateState(State.RestorationNoProducts(isSilent))
        return
    }

    // A receipt whose id equals triedToPurchaseProductId yields InAppRestored, others
    // RestoreSucceeded; vendorId is null when no plan matches.
    receipts.forEach { receipt ->
        newEvent(
            if (triedToPurchaseProductId == receipt.productId)
                PLYEvent.InAppRestored(
                    PLYProductsManager.getPlanFromStoreProductId(
                        receipt.productId
                    )?.vendorId
                )
            else PLYEvent.RestoreSucceeded(
                PLYProductsManager.getPlanFromStoreProductId(
                    receipt.productId
                )?.vendorId
            )
        )
    }

    updateState(State.RestorePurchases(receipts, false))

    PLYLogger.d("[HuaweiServices] Products purchased found: ${receipts.joinToString(",") {receipt -> receipt.productId}}")

    receipts.forEachIndexed { index, receipt ->
        PLYManager.storage.products.let { products ->
            products.firstOrNull {
                it.plans.any { plan -> plan.store_product_id == receipt.productId }
            }?.let { product ->
                product.plans.firstOrNull { it.store_product_id == receipt.productId }?.let {
                    // Set right before this receipt's validation, so it names the receipt being
                    // validated.
                    currentPurchase = Store.Purchase(it, product)

                    // The last flag is true only for the final receipt; join waits, so validations
                    // never overlap.
                    validator.validate(receipt, true, isSilent, index == receipts.lastIndex).join()
                }
            }
        }
    }
}
