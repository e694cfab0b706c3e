/*
 * Maps a purchase receipt to its product id through a callable singleton.
 */
package io.fenteno.huawei

import io.fenteno.models.PLYPurchaseReceipt

internal object ProductIdSelector : (PLYPurchaseReceipt) -> CharSequence {
    override fun invoke(receipt: PLYPurchaseReceipt): CharSequence = receipt.productId
}
