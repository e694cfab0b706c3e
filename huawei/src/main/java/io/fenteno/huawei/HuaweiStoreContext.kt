/*
 * Hands the store code the manager's current context each time it is invoked.
 */
package io.fenteno.huawei

import android.content.Context
import io.fenteno.managers.PLYManager

internal object HuaweiStoreContext: () -> Context {
    override fun invoke(): Context {
        return PLYManager.context
    }
}
