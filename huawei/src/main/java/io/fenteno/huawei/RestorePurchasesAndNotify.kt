/*
 * Restores purchases and reports the outcome. Receipts from the subscription, consumable and
 * non-consumable queries are collected. With no receipts it emits RestoreFailed and a no-products
 * state. Otherwise it emits one event per receipt and publishes a RestorePurchases state. It then
 * validates each receipt that matches a stored plan, one at a time.
 */
package io.fenteno.huawei

import io.fenteno.billing.Store
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPurchaseReceipt

internal suspend fun HuaweiStore.restorePurchasesAndNotify(isSilent: Boolean, triedToPurchaseProductId: String) {
    val purchases = mutableListOf<PLYPurchaseReceipt>()

    // The three queries run one after another. Their results are concatenated in this order.
    purchases.addAll(restoreSubscriptions())
    purchases.addAll(restoreConsumables())
    purchases.addAll(restoreNonConsumables())

    // Example: all three queries return empty lists, so only RestoreFailed(null, null) and
    // RestorationNoProducts are emitted and no validation happens.
    if (purchases.isEmpty()) {
        newEvent(PLYEvent.RestoreFailed(null, null))

        updateState(
            State.RestorationNoProducts(
                isSilent = isSilent
            )
        )
        return
    }

    purchases.forEach {
        // A receipt for the product the user just tried to buy reports InAppRestored, and every
        // other receipt reports RestoreSucceeded. In both cases the vendor id is null when no plan
        // matches.
        val event: PLYEvent = if (triedToPurchaseProductId == it.productId) {
            val plan = PLYProductsManager.getPlanFromStoreProductId(it.productId)
            PLYEvent.InAppRestored(productVendorId = plan?.vendorId)
        } else {
            val plan = PLYProductsManager.getPlanFromStoreProductId(it.productId)
            PLYEvent.RestoreSucceeded(productVendorId = plan?.vendorId)
        }

        newEvent(event)
    }

    updateState(
        State.RestorePurchases(
            purchases = purchases,
            purchasedSubscription = false
        )
    )

    PLYLogger.d("[HuaweiServices] Products purchased found: " + purchases.joinToString(",") { it.productId.toString() })

    // Receipts with no matching plan in storage are skipped. Before each validation,
    // currentPurchase is set to the matched plan and product. Each validation job is joined before
    // the next starts. With three receipts, only index 2 passes isLast = true.
    purchases.forEachIndexed { index, purchase ->

        PLYManager.storage.products
            .find { prod -> prod.plans.any { it.store_product_id == purchase.productId } }
            ?.let { product ->
                product.plans.find { it.store_product_id == purchase.productId }?.let { plan ->

                    currentPurchase = Store.Purchase(
                        plan, product
                    )

                    //Wait until backend validation is finished before calling the next one
                    validator.validate(
                        purchase = purchase,
                        isSubmitted = true,
                        isSilent = isSilent,
                        isLast = purchases.lastIndex == index
                    ).join()
                }
            }
    }
}
