/*
 * Hosts a bare Activity that receives Huawei purchase results and relays them as purchase states.
 * onCreate passes the activity to HuaweiActivityLinker once it exists. onActivityResult parses the
 * returned intent through the IAP client into a HuaweiStore.PurchaseState and hands it to the same
 * linker. newIntent builds the explicit intent that starts this activity.
 */
package io.fenteno.huawei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.huawei.hms.iap.Iap
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYStoreManager

class PLYHuaweiActivity: Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HuaweiActivityLinker.onActivityReady(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results for request code 666 are processed; any other request code gets nothing
        // beyond the superclass call above.
        if (requestCode == 666) {

            if (data == null) {
                PLYLogger.e("No data int activity result intent provided by Huawei")
                return
            }

            // The parsed result carries the return code, the purchase data and signature that go
            // into Success, and the error message that goes into Failed.
            val purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data)

            // Huawei IAP return codes: 0 success, 60000 canceled, 60051 already owned, any other a failure
            val purchaseState = when(purchaseResultInfo.returnCode) {
                0 -> {
                    HuaweiStore.PurchaseState.Success(purchaseResultInfo.inAppPurchaseData, purchaseResultInfo.inAppDataSignature)
                }
                -1 -> {
                    HuaweiStore.PurchaseState.Failed(purchaseResultInfo.errMsg)
                }
                60000 -> {
                    HuaweiStore.PurchaseState.Canceled
                }
                60051 -> {
                    HuaweiStore.PurchaseState.AlreadyOwned
                }
                else -> HuaweiStore.PurchaseState.Failed(purchaseResultInfo.errMsg)
            }

            // A state is forwarded only while the active store is HUAWEI.
            if (purchaseState != null && PLYStoreManager.getStoreType() == StoreType.HUAWEI) {
                HuaweiActivityLinker.onPurchaseStateChanged(purchaseState)
            }

        }
    }

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, PLYHuaweiActivity::class.java)
    }
}
