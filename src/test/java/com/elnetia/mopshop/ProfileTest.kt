/*
 * Checks the shop profile in settings through the UI. One test types values and flips a switch,
 * then checks that they were saved to the server's shop record. The other fills the pin from the
 * device location. saved reads shop 7's fields under the server's lock, and the second test
 * compares it before and after a save to show that a half-filled pin changes nothing on the
 * server.
 */
package com.elnetia.mopshop

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val shop = ShopRule()

    private fun openProfile() {
        shop.signIn()
        shop.click(shop.text(R.string.tab_settings))
        shop.waitFor(shop.text(R.string.profile_save))
    }

    /**
     * Read under the server's lock, as the other tests read its orders.
     */
    private fun saved() = synchronized(shop.server) {
        shop.server.shop(7).run { listOf(name, priceBw, priceColour, providesBinding, bindingPrice, providesLamination, latitude, longitude) }
    }

    @Test
    fun theProfileTypedInSettingsIsSavedOnTheServer() {
        openProfile()
        shop.enter(shop.text(R.string.profile_name), "Kalamu Prints")
        shop.enter(shop.text(R.string.profile_price_bw), "120")
        shop.enter(shop.text(R.string.profile_price_colour), "450")
        shop.enter(shop.text(R.string.profile_binding_price), "2500")
        // Lamination is the profile's second switch, after the three printing switches and binding.
        shop.compose.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        shop.enter(shop.text(R.string.profile_latitude), "-6.8")
        shop.enter(shop.text(R.string.profile_longitude), "39.28")
        shop.press(shop.text(R.string.profile_save))

        shop.waitFor(shop.text(R.string.profile_saved))
        // Prices come back as doubles, and coordinates as strings with six decimals, so -6.8 is
        // stored as -6.800000. A single click leaves lamination off, so the switch was on before
        // it.
        assertEquals(listOf("Kalamu Prints", 120.0, 450.0, true, 2500.0, false, "-6.800000", "39.280000"), saved())
    }

    @Test
    fun theDeviceLocationFillsThePinAndHalfAPinIsRefused() {
        // Location permission, a GPS provider and a fresh fix with 12 m accuracy are all set up
        // before the screen opens.
        shadowOf(shop.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(shop.app.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -6.77
                longitude = 39.24
                accuracy = 12f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        openProfile()
        shop.press(shop.text(R.string.profile_use_location))
        shop.await {
            // The fix shows in the fields with six decimals, and the accuracy line shows 12.
            shop.compose.screenTexts().containsAll(listOf("-6.770000", "39.240000", shop.text(R.string.profile_location_accuracy, 12)))
        }

        // Half a pin is refused before anything is sent: the warning under the fields, then the save's error.
        val before = saved()
        val invalid = shop.text(R.string.profile_location_invalid)
        // Only the longitude is cleared and the latitude stays filled; that is the half pin.
        shop.field(shop.text(R.string.profile_longitude)).performTextClearance()
        // The two messages have the same wording, so counting the nodes that carry it tells the
        // field warning from the save's error.
        assertEquals(1, shop.compose.onAllNodes(hasText(invalid)).fetchSemanticsNodes().size)
        shop.press(shop.text(R.string.profile_save))
        assertEquals(2, shop.compose.onAllNodes(hasText(invalid)).fetchSemanticsNodes().size)
        // The server record is unchanged, so the save sent nothing.
        assertEquals(before, saved())
    }
}
