/*
 * Forwards activity callbacks to the one HuaweiStore registered through setManager, so setManager
 * must run before the activity reports in; passing null unregisters it.
 */
package io.fenteno.huawei

import com.huawei.hms.common.ResolvableApiException

/**
 * Both calls are dropped silently while manager is null.
 */
internal object HuaweiActivityLinker {
    private var manager: HuaweiStore? = null
    /**
     * Public mutable slot that any caller may set or read; nothing in this object reads or clears
     * it.
     */
    var resolvableApiException: ResolvableApiException? = null

    fun setManager(manager: HuaweiStore?) { this.manager = manager }
    fun onActivityReady(activity: PLYHuaweiActivity, requestCode: Int) { manager?.onActivityReady(activity, requestCode) }
    fun onPurchaseStateChanged(state: HuaweiStore.PurchaseState) { manager?.onPurchaseStateChanged(state) }
}
