/*
 * Loads the store by class name as the host does, then checks connect and disconnect. After
 * connect, the only recorded state is Setup. After disconnect, the last state is Disconnected, and
 * a purchase still starts the helper activity, but the helper opens no payment screen.
 */
package io.fenteno.huawei

import android.app.Activity
import io.fenteno.billing.Store
import io.fenteno.ext.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ConnectTest : HuaweiStoreFixture() {

    @Test
    fun `the host loads the store by name, connects and disconnects it`() {
        // A second instance, separate from the fixture's connected store; its states hold only
        // what this test causes.
        val loaded = Class.forName("io.fenteno.huawei.HuaweiStore").getDeclaredConstructor().newInstance() as Store
        var connected: Boolean? = null
        // connect reports through the callback before returning here, and with a null error.
        loaded.connect { ok, error -> connected = ok; assertNull(error) }
        assertEquals(true, connected)
        assertEquals(listOf<State>(State.Setup), loaded.states)

        loaded.disconnect()
        assertEquals(State.Disconnected, loaded.states.last())
        // The linker no longer hands the helper activity to the store: no payment screen opens.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        loaded.purchase(host, monthly, products[0], null)
        val helper = startHelper(shadowOf(host).nextStartedActivityForResult.intent)
        // Null means the helper started no activity for result at all.
        assertNull(shadowOf(helper).nextStartedActivityForResult)
    }
}
