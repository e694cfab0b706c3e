package io.fenteno.huawei

/**
 * Both calls are dropped silently while manager is null.
 */
object HuaweiActivityLinker {
    var manager: HuaweiStore? = null

    fun onActivityReady(activity: PLYHuaweiActivity) { manager?.onActivityReady(activity) }
    fun onPurchaseStateChanged(state: HuaweiStore.PurchaseState) { manager?.onPurchaseStateChanged(state) }
}
