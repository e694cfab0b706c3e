/*
 * Supplies the Context the store uses; the default reads PLYManager.context on each call.
 */
package io.fenteno.huawei

import android.content.Context
import io.fenteno.managers.PLYManager

typealias StoreContextProvider = () -> Context

internal object DefaultStoreContextProvider : StoreContextProvider {
    override fun invoke(): Context {
        return PLYManager.context
    }
}
