package io.fenteno.huawei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.huawei.hms.iap.Iap

import io.fenteno.ext.PLYLogger
import io.fenteno.ext.StoreType
import io.fenteno.huawei.HuaweiStore.PurchaseState
import io.fenteno.managers.PLYStoreManager

class PLYHuaweiActivity: Activity() {

    companion object {
        fun newIntent(context: Context, requestCode: Int = HUAWEI_PURCHASE_REQUEST) = Intent(context, PLYHuaweiActivity::class.java).apply {
            putExtra("code", requestCode)
        }

        const val HUAWEI_PURCHASE_REQUEST = 666
        const val HUAWEI_UPDATE_REQUEST = 667
    }

    /**
     * An unspecified code is treated as a purchase.
     */
    private var setupRequestCode: Int = HUAWEI_PURCHASE_REQUEST

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getInt returns 0, not HUAWEI_PURCHASE_REQUEST, when extras exist but lack the key. The
        // fallback covers only a missing extras bundle.
        setupRequestCode = intent.extras?.getInt("code") ?: HUAWEI_PURCHASE_REQUEST

        HuaweiActivityLinker.onActivityReady(this, setupRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            HUAWEI_PURCHASE_REQUEST -> {
                // Get the payment result information.
                if (data == null){
                    PLYLogger.e("No data int activity result intent provided by Huawei")
                    return
                }

                val purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data)
                // Map the Huawei IAP return code to a purchase state
                val state = when(purchaseResultInfo.returnCode){
                    0 -> {
                        PurchaseState.Success(
                            purchaseResultInfo.inAppPurchaseData,
                            purchaseResultInfo.inAppDataSignature
                        )
                    }
                    60000 -> {
                        PurchaseState.Canceled
                    }
                    60051 -> {
                        PurchaseState.AlreadyOwned
                    }
                    -1 -> {
                        PurchaseState.Failed(purchaseResultInfo.errMsg)
                    }
                    else -> PurchaseState.Failed(purchaseResultInfo.errMsg)
                }

                // Return codes not mapped above are failures too. States are forwarded only while
                // Huawei App Gallery is the active store.
                if (PLYStoreManager.storeType == StoreType.HUAWEI_APP_GALLERY) {
                    HuaweiActivityLinker.onPurchaseStateChanged(state)
                }
            }

            // An update result is not parsed. The activity just closes.
            HUAWEI_UPDATE_REQUEST -> {
                this.finish()
            }

            else -> {}
        }
    }
}
