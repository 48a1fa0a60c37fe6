/*
 * Runs ShopStore against the app's DataStore, checking its default settings, the limits it clamps
 * values to, the printed-order set capped at 300 ids, and how the API token is wrapped. stored()
 * and storeRaw() read and write the raw token preference directly, bypassing ShopStore, so the
 * tests can see and plant the value on disk.
 */
package com.elnetia.mopshop

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.elnetia.mopshop.data.ShopApi
import com.elnetia.mopshop.data.ShopSettings
import com.elnetia.mopshop.data.ShopStore
import com.elnetia.mopshop.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local settings store: its defaults and bounds, the printed-order set and the wrapped API token. */
@RunWith(RobolectricTestRunner::class)
class ShopStoreTest {
    private val app: MopShopApplication = ApplicationProvider.getApplicationContext()
    private val store = ShopStore(app)
    private val tokenKey = stringPreferencesKey("api_token")

    private fun stored(): String? = runBlocking { app.dataStore.data.first()[tokenKey] }
    private fun storeRaw(value: String) = runBlocking { app.dataStore.edit { it[tokenKey] = value } }

    @Test
    fun settingsStartAtTheirDefaultsAndClampOutOfRangeValues() = runBlocking {
        // A fresh store reads as a default ShopSettings.
        assertEquals(ShopSettings(), store.current())
        suspend fun bounded() = store.current().let { listOf(it.pagesPerMinute, it.inkLowThreshold, it.printerCheckSeconds, it.orderPollSeconds) }
        store.setPagesPerMinute(0)
        store.setInkLowThreshold(-5)
        store.setPrinterCheckSeconds(1)
        store.setOrderPollSeconds(4)
        // The lower limits are 1 page per minute, ink threshold 0, and 5 s for both intervals.
        assertEquals(listOf(1, 0, 5, 5), bounded())
        store.setPagesPerMinute(500)
        store.setInkLowThreshold(95)
        store.setPrinterCheckSeconds(301)
        store.setOrderPollSeconds(1_000)
        // The upper limits are 200 pages per minute, ink threshold 90, and 300 s for both
        // intervals.
        assertEquals(listOf(200, 90, 300, 300), bounded())
    }

    @Test
    fun thePrintedSetKeepsTheLatest300Ids() = runBlocking {
        assertEquals(emptySet<String>(), store.printedOrders())
        (1..301).forEach { store.rememberPrinted(it) }
        // A repeated id doesn't grow the set, and after 301 ids the first one, 1, is gone.
        store.rememberPrinted(150)
        assertEquals((2..301).map { "$it" }.toSet(), store.printedOrders())
        // One more id removes 2, the oldest one left.
        store.rememberPrinted(302)
        assertEquals((3..302).map { "$it" }.toSet(), store.printedOrders())
    }

    @Test
    fun theTokenIsNeverStoredAsPlaintext() {
        runBlocking { store.saveLogin(7, "Kalamu Print Shop", "shop@example.com", "secret-1") }
        val wrapped = stored()!!
        // The stored value carries the "v1:" prefix and never contains the plain token.
        assertTrue(wrapped, wrapped.startsWith("v1:") && "secret-1" !in wrapped)
        assertEquals("secret-1", runBlocking { store.current() }.apiToken)

        // A wrapped value this key can't open reads as no token, and is left as it is.
        storeRaw("v1:AAAA")
        assertEquals("", runBlocking { store.current() }.apiToken)
        // An unreadable wrapped value is left untouched rather than wrapped again.
        runBlocking { store.wrapLegacyToken() }
        assertEquals("v1:AAAA", stored())

        // A token an older version kept in plaintext is wrapped when the app's repository starts, then used.
        storeRaw("legacy-2")
        assertEquals("", runBlocking { store.current() }.apiToken)
        app.repository
        // Waits until the API session has been given the token read back from the store.
        pollUntil { ShopApi.Session.token == "legacy-2" }
        // On disk, the legacy token now appears only in wrapped form.
        assertFalse(stored()!!.contains("legacy-2"))
        assertEquals("legacy-2", runBlocking { store.current() }.apiToken)
    }
}
