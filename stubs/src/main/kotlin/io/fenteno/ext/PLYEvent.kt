// Stand-in for the host SDK (io.fenteno.ext): the events a store hands to the app.
package io.fenteno.ext

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPromoOffer

sealed class PLYEvent {
    data class InAppPurchasing(val vendorId: String?, val offer: PLYPromoOffer?) : PLYEvent()
    data class InAppPurchaseFailed(val error: PLYError, val vendorId: String?, val offer: PLYPromoOffer?) : PLYEvent()
    data class InAppNotAvailable(val error: Throwable) : PLYEvent()
    data class RestoreFailed(val error: PLYError?, val productVendorId: String?) : PLYEvent()
    data class InAppRestored(val productVendorId: String?) : PLYEvent()
    data class RestoreSucceeded(val productVendorId: String?) : PLYEvent()
}
