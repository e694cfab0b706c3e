// Stand-in for the host SDK (io.fenteno.ext): the states a store reports to the host.
package io.fenteno.ext

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPurchaseReceipt

sealed class State {
    data object Setup : State()
    data object Disconnected : State()
    data object AlreadyPurchased : State()

    data class Error(val code: Int) : State() {
        var error: PLYError? = null
    }

    data class ValidatePurchase(val receipt: PLYPurchaseReceipt) : State()
    data class RestorationNoProducts(val isSilent: Boolean) : State()
    data class RestorePurchases(val purchases: List<PLYPurchaseReceipt>, val purchasedSubscription: Boolean) : State()
}
