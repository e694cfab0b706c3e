/*
 * Checks what checkAvailability answers, and what it leaves behind, in each IapStandIn setup. The
 * cases are a ready service, a signed-out account, another service error and an HMS update. Each
 * test changes IapStandIn only after the fixture has reset and connected the store. The update
 * case also plays the helper activity: it starts the resolution for result and finishes once the
 * result comes back.
 */
package io.fenteno.huawei

import android.app.Activity
import com.huawei.hms.iap.IapStandIn
import io.fenteno.models.PLYError
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AvailabilityTest : HuaweiStoreFixture() {

    /**
     * withTimeout ends the call after 5000 ms with a TimeoutCancellationException, so a
     * continuation that is never resumed fails the test instead of hanging it.
     */
    private fun check() = runBlocking { withTimeout(5000) { store.checkAvailability() } }

    @Test
    fun `a ready environment makes the store ready and records the sandbox flag`() {
        IapStandIn.sandboxUser = true
        // connect alone does not make the store ready; only a successful availability check does.
        assertFalse(store.isReady())
        assertTrue(check())
        assertTrue(store.isReady())
        assertTrue(store.isSandbox)
    }

    @Test
    fun `an account not signed in throws only where App Gallery is installed`() {
        IapStandIn.signedIn = false
        // With App Gallery absent, a signed-out account gives false rather than throwing.
        assertFalse(check())

        installAppGallery()
        val thrown = runCatching { check() }.exceptionOrNull()
        // assertSame requires the very PLYError.HuaweiAccountNotLogged object, not an equal one.
        assertSame(PLYError.HuaweiAccountNotLogged, thrown)
        assertFalse(store.isReady())
    }

    @Test
    fun `another service error gives false`() {
        installAppGallery()
        IapStandIn.failNextCall(IapStandIn.UNKNOWN_ITEM)
        assertFalse(check())
        assertFalse(store.isReady())
    }

    @Test
    fun `an HMS update gives false and opens the helper activity, which starts the resolution and closes on its result`() {
        IapStandIn.updateNeeded = true
        assertFalse(check())

        val started = shadowOf(app).nextStartedActivity
        assertEquals(PLYHuaweiActivity::class.java.name, started.component?.className)
        // The helper is started with code 667 as an extra, and the assertion below expects that
        // same code as the request code of the resolution.
        assertEquals(667, started.getIntExtra("code", 0))

        val helper = startHelper(started)
        val resolution = shadowOf(helper).nextStartedActivityForResult
        assertEquals(667, resolution.requestCode)
        assertFalse(helper.isFinishing)
        shadowOf(helper).receiveResult(resolution.intent, Activity.RESULT_OK, null)
        // The helper stays open until the resolution's result arrives.
        assertTrue(helper.isFinishing)
    }
}
