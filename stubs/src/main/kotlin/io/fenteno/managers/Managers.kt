// Stand-in for the host SDK (io.fenteno.managers): what the host knows and where its events go.
package io.fenteno.managers

import android.content.Context
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.StoreType
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct

object PLYManager {
    lateinit var context: Context

    val storage = Storage()

    /** The host's products with their plans, as the app set them. */
    class Storage {
        var products: List<PLYProduct> = emptyList()
    }
}

object PLYEventManager {
    /** The app's listener. */
    var listener: ((PLYEvent) -> Unit)? = null

    fun newEvent(event: PLYEvent) {
        PLYLogger.d("[Event] $event")
        listener?.invoke(event)
    }
}

object PLYProductsManager {
    fun getPlanFromStoreProductId(storeProductId: String): PLYPlan? =
        PLYManager.storage.products.flatMap { it.plans }.firstOrNull { it.store_product_id == storeProductId }
}

object PLYStoreManager {
    /** The type of the store the host runs. */
    var storeType: StoreType? = null
}
