/*
 * Provides the host's side for every store test. Before each test it resets IapStandIn and sells
 * three products with price types 2, 0 and 1. It then sets the host's context, products, store
 * type and event listener, and connects a fresh HuaweiStore. After each test it disconnects that
 * store. The helpers let a test register App Gallery, start the helper activity from an intent, or
 * run a whole purchase through the payment screen.
 */
package io.fenteno.huawei

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.huawei.hms.iap.IapStandIn
import com.huawei.hms.iap.entity.ProductInfo
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part for the tests: products, event listener and a connected store. */
@RunWith(RobolectricTestRunner::class)
abstract class HuaweiStoreFixture {
    /**
     * The three plans are wrapped in this order, so products[0], products[1] and products[2] hold
     * monthly, coins and premium.
     */
    val monthly = PLYPlan("plan_monthly", "Monthly", "sub.monthly", DistributionType.RENEWING_SUBSCRIPTION)
    val coins = PLYPlan("plan_coins", "Coins", "coins.100", DistributionType.CONSUMABLE)
    val premium = PLYPlan("plan_premium", "Premium", "premium.unlock", DistributionType.NON_CONSUMABLE)
    val products = listOf(monthly, coins, premium).map { PLYProduct(listOf(it)) }

    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every event the store emits is appended here through the listener set in setUpHost.
     */
    val events = mutableListOf<PLYEvent>()
    internal lateinit var store: HuaweiStore

    @Before
    fun setUpHost() {
        // Reset comes first so that catalogue, owned purchases and flags from an earlier test do
        // not carry over.
        IapStandIn.reset()
        // Price types 2, 0 and 1 are the ones ProductsTest expects getProducts to ask for per
        // distribution type.
        sell("sub.monthly", 2)
        sell("coins.100", 0)
        sell("premium.unlock", 1)
        PLYManager.context = app
        PLYManager.storage.products = products
        // Needed for payment results to reach the store; PurchaseTest shows that with storeType
        // null the helper forwards nothing.
        PLYStoreManager.storeType = StoreType.HUAWEI_APP_GALLERY
        PLYEventManager.listener = { events += it }
        store = HuaweiStore().apply { connect(null) }
    }

    @After
    fun disconnect() = store.disconnect()

    /**
     * Every product sold here gets the same price, micros, currency and periods, so only productId
     * and priceType tell them apart.
     */
    fun sell(productId: String, priceType: Int) = IapStandIn.catalogue.add(ProductInfo().apply {
        this.productId = productId
        this.priceType = priceType
        price = "€4.99"
        // Micros are millionths of the currency unit: 4.99 × 1,000,000 = 4,990,000.
        microsPrice = 4_990_000
        currency = "EUR"
        subPeriod = "P1M"
        subFreeTrialPeriod = "P7D"
    })

    /**
     * Registers a launcher activity in the App Gallery package, so the package manager reports it
     * as installed.
     */
    fun installAppGallery() {
        val component = ComponentName("com.huawei.appmarket", "com.huawei.appmarket.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }

    /** Starts the helper activity that the store asked Android for, as Android would. */
    fun startHelper(intent: Intent): PLYHuaweiActivity =
        Robolectric.buildActivity(PLYHuaweiActivity::class.java, intent).setup().get()

    /** Buys the plan from a host activity; answers the payment screen with result(its Intent). */
    fun buy(plan: PLYPlan, result: (Intent) -> Intent?): PLYHuaweiActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The product is the one whose plans contain the plan, not the one at a fixed index.
        store.purchase(host, plan, products.first { plan in it.plans }, null)
        val helper = startHelper(shadowOf(host).nextStartedActivityForResult.intent)
        // Expects the helper to have started a payment screen; for a product not sold this is null
        // and the test throws, so such cases run the steps by hand.
        val payment = shadowOf(helper).nextStartedActivityForResult.intent
        // result may return null, which sends the helper a result with no data.
        shadowOf(helper).receiveResult(payment, Activity.RESULT_OK, result(payment))
        return helper
    }
}
