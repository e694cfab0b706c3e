/*
 * Runs the Huawei store once against a JSON input file and prints what it answers. It sets up the
 * host's plans, products and event listener, and the IapStandIn flags, catalogue and owned
 * purchases, from that file. It then loads the store by class name and runs a fixed sequence of
 * jobs: connect, availability, products, history, purchase, restore, sync, consume, cancel and
 * disconnect. After each job it prints only the states and validator records that the job added.
 * Later jobs depend on earlier ones: consume reads the purchases left by the restore job. The
 * store must be assigned before the first job.
 */
package io.fenteno.example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.huawei.hms.iap.IapStandIn
import com.huawei.hms.iap.entity.ProductInfo
import io.fenteno.billing.Store
import io.fenteno.ext.DistributionType
import io.fenteno.ext.State
import io.fenteno.huawei.PLYHuaweiActivity
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * Does the host's part for the input file named by -Dexample.input: sets the host's products and
 * the Huawei IAP stand-in's state, loads the store by class name as the host does, runs each job
 * and prints what the store answers, with every state and event. Robolectric is the Android here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HuaweiExample {
    /**
     * Assigned at the reflective load below; every job reads its states and validator, so no job
     * may run before that assignment.
     */
    private lateinit var store: Store
    /**
     * Counts of states and validator records already printed; job drops these before printing, so
     * each job shows only what it added.
     */
    private var statesShown = 0
    private var recordsShown = 0

    /**
     * Reads every element as an object, so any element that is not a JSON object throws
     * JSONException.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /** Runs one job, then prints its answer and the states and validations it brought. */
    private fun job(name: String, block: suspend () -> Any?) {
        // Prints the job name before running, so any event the listener prints during the block
        // appears under this heading.
        println("== $name")
        // runCatching turns a thrown exception into a failed Result, so one failing job prints
        // "error …" and the remaining jobs still run.
        val answer = runBlocking { runCatching { block() } }
        // A Unit or null answer prints as "done": takeUnless maps Unit to null, and the elvis
        // catches both. A string answer is printed as it is.
        println("   answer: ${answer.getOrElse { "error $it" }.takeUnless { it == Unit } ?: "done"}")
        store.states.drop(statesShown).forEach { println("   state: $it") }
        store.validator.records.drop(recordsShown).forEach { println("   validator got: $it") }
        // Updated only after printing, so the next job starts its drop from here.
        statesShown = store.states.size
        recordsShown = store.validator.records.size
    }

    @Test
    fun run() {
        // Without the system property, requireNotNull throws IllegalArgumentException with this
        // usage message.
        val path = requireNotNull(System.getProperty("example.input")) { "Give the input file: -Dexample.input=<path>" }
        val input = JSONObject(File(path).readText())
        val app = RuntimeEnvironment.getApplication()

        // Each plan's "type" must be an exact DistributionType constant name; otherwise valueOf
        // throws IllegalArgumentException.
        val plans = input.getJSONArray("plans").objects().map {
            PLYPlan(it.getString("vendorId"), it.getString("name"), it.getString("storeProductId"),
                DistributionType.valueOf(it.getString("type")))
        }
        // One product per plan, in the same order, so plans.indexOf(plan) gives that plan's
        // product in the purchase job.
        val products = plans.map { PLYProduct(listOf(it)) }
        // The host globals are set before the store is loaded, so the store sees this context,
        // these products and this listener from its first call.
        PLYManager.context = app
        PLYManager.storage.products = products
        PLYEventManager.listener = { println("   event: $it") }

        val huawei = input.getJSONObject("huawei")
        IapStandIn.signedIn = huawei.getBoolean("signedIn")
        IapStandIn.updateNeeded = huawei.getBoolean("updateNeeded")
        IapStandIn.sandboxUser = huawei.getBoolean("sandbox")
        // Each catalogue key is applied through the ProductInfo setter named "set" plus the key
        // with its first letter in upper case. For example, "priceType" calls setPriceType. A key
        // with no such method makes first() throw NoSuchElementException.
        huawei.getJSONArray("catalogue").objects().forEach { json ->
            IapStandIn.catalogue += ProductInfo().apply {
                json.keys().forEach { key ->
                    val setter = ProductInfo::class.java.methods.first { it.name == "set" + key.replaceFirstChar(Char::uppercase) }
                    // The setter's first parameter type picks the JSON getter: primitive long,
                    // primitive int, or string for any other type.
                    setter.invoke(this, when (setter.parameterTypes[0]) {
                        Long::class.java -> json.getLong(key)
                        Int::class.java -> json.getInt(key)
                        else -> json.getString(key)
                    })
                }
            }
        }
        // Each entry is a product id that IapStandIn.own records as owned, one call per entry, so
        // a repeated id is owned twice.
        val owned = huawei.getJSONArray("owned")
        (0 until owned.length()).forEach { IapStandIn.own(owned.getString(it)) }
        // Registers a launcher activity in the App Gallery package, so the package manager reports
        // it as installed. AvailabilityTest shows that this decides whether a signed-out account
        // throws.
        if (input.getBoolean("appGalleryInstalled")) {
            val component = ComponentName("com.huawei.appmarket", "com.huawei.appmarket.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }

        // Loaded by name through its no-argument constructor, so this module needs no compile-time
        // reference to HuaweiStore.
        store = Class.forName("io.fenteno.huawei.HuaweiStore").getDeclaredConstructor().newInstance() as Store
        // The store type must match the loaded store; PurchaseTest shows that with storeType null,
        // payment results reach no state.
        PLYStoreManager.storeType = store.type
        println("Loaded ${store.javaClass.name}, versionCode ${store.versionCode}")
        job("connect") { store.connect { ok, error -> println("   connected: $ok $error") } }

        // When an update is needed, checkAvailability answers false and starts the helper
        // activity; the block below plays that part.
        job("checkAvailability") { store.checkAvailability() }
        // nextStartedActivity removes the intent from the queue, so a later read does not see it
        // again.
        shadowOf(app).nextStartedActivity?.let { helperIntent ->
            val helper = Robolectric.buildActivity(PLYHuaweiActivity::class.java, helperIntent).setup().get()
            // The helper starts a screen for result as soon as it is set up; answering it with
            // RESULT_OK is what lets the helper finish.
            val update = shadowOf(helper).nextStartedActivityForResult
            println("   helper activity (code ${helperIntent.getIntExtra("code", 0)}) opened ${update.intent.action}")
            shadowOf(helper).receiveResult(update.intent, Activity.RESULT_OK, null)
            println("   update screen returned; helper finished: ${helper.isFinishing}")
        }
        println("   ready: ${store.isReady()}, sandbox: ${store.isSandbox}")

        // groupBy keeps the order of first appearance, so there is one getProducts call per
        // distribution type present in the input.
        plans.groupBy { it.type }.forEach { (type, typePlans) ->
            job("getProducts $type") { store.getProducts(type, typePlans).joinToString("\n           ") }
        }
        job("getHistory") { store.getHistory(DistributionType.RENEWING_SUBSCRIPTION) }

        // first throws NoSuchElementException when no plan has the vendorId given in "buy".
        val plan = plans.first { it.vendorId == input.getString("buy") }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        job("purchase ${plan.vendorId}") {
            // The null last argument is passed as it is. The product index comes from the plan
            // order built above.
            store.purchase(host, plan, products[plans.indexOf(plan)], null)
            // The host has started the helper for result; building the helper from that intent is
            // what Android would do next.
            val helper = Robolectric.buildActivity(PLYHuaweiActivity::class.java,
                shadowOf(host).nextStartedActivityForResult.intent).setup().get()
            // Null when the helper opened no payment screen; PurchaseTest shows this happens for a
            // product the service does not sell.
            val payment = shadowOf(helper).nextStartedActivityForResult?.intent
            if (payment != null) {
                val outcome = input.getJSONObject("payment")
                println("   payment screen opened for ${payment.getStringExtra(IapStandIn.PRODUCT_ID)}")
                // errMsg is optional and defaults to null; returnCode comes from the input as it
                // is.
                val result = IapStandIn.paymentResult(payment, outcome.getInt("returnCode"), outcome.optString("errMsg", null))
                shadowOf(helper).receiveResult(payment, Activity.RESULT_OK, result)
            }
            // Joins every child coroutine of the store, so validation after payment ends before
            // the job prints states and records.
            store.coroutineContext.job.children.forEach { it.join() }
            "helper finished: ${helper.isFinishing}"
        }

        job("restorePurchases") { store.restorePurchases(null, false) }
        job("synchronizePurchases") { store.synchronizePurchases(false, null) }
        job("consume") {
            // Store product ids of the consumable plans; only a restored purchase with one of
            // these ids can be consumed.
            val consumable = plans.filter { it.type == DistributionType.CONSUMABLE }.map { it.store_product_id }
            // Reads the purchases of the latest RestorePurchases state, so this job depends on the
            // restore job above having produced one.
            val receipt = store.states.filterIsInstance<State.RestorePurchases>().lastOrNull()
                ?.purchases?.firstOrNull { it.productId in consumable }
            if (receipt == null) "no consumable owned" else "${receipt.productId}: ${store.consume(receipt)}"
        }
        // If cancel starts no activity, the block answers null and the job prints "done".
        job("cancel ${plan.vendorId}") {
            store.cancel(host, plan)
            shadowOf(host).nextStartedActivity?.let { page ->
                "opened ${page.action}, page type ${page.getIntExtra(IapStandIn.PAGE_TYPE, 0)}, " +
                    "product ${page.getStringExtra(IapStandIn.PRODUCT_ID)}"
            }
        }
        job("disconnect") { store.disconnect() }
    }
}
