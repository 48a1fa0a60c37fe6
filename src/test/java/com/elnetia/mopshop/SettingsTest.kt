/*
 * Checks the settings tab end to end. Print and timing switches and number fields are written to
 * the local store. The chosen fee payer is saved on the server. The notification permission is
 * requested and answered through Robolectric shadows, and the settings shortcuts start the
 * expected system screens. Switching to Swahili shows the Swahili texts, and switching back
 * restores the English ones. Each test signs in through ShopRule before it starts.
 */
package com.elnetia.mopshop

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.elnetia.mopshop.ui.PAYER_SHOP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val shop = ShopRule()

    /**
     * Signs in, then opens the settings tab.
     */
    private fun openSettings() {
        shop.signIn()
        shop.click(shop.text(R.string.tab_settings))
    }

    @Test
    fun printAndTimingSettingsAreStored() {
        openSettings()
        // The expectation copies this snapshot with only the changed fields, so any other field
        // that changes fails the equality.
        val before = shop.stored()
        // Auto-print, require a healthy printer and two-sided are the first switches; speed, ink warning
        // and the two intervals are the first number fields.
        repeat(3) { shop.compose.onAllNodes(isToggleable())[it].performScrollTo().performClick() }
        // By the copy below, the values land as 30 pages per minute, an ink threshold of 15,
        // printer checks every 60 s and order polls every 45 s.
        listOf("30", "15", "60", "45").forEachIndexed { i, value ->
            shop.compose.onAllNodes(hasSetTextAction())[i].performScrollTo().performTextReplacement(value)
        }
        // Waits for the last value, 45, to be stored before comparing the whole settings object.
        shop.await { shop.stored().orderPollSeconds == 45 }
        assertEquals(
            before.copy(autoPrint = !before.autoPrint, requireHealthyPrinter = !before.requireHealthyPrinter,
                twoSided = !before.twoSided, pagesPerMinute = 30, inkLowThreshold = 15, printerCheckSeconds = 60, orderPollSeconds = 45),
            shop.stored(),
        )
    }

    @Test
    fun theFeePayerChosenIsSavedOnTheServer() {
        openSettings()
        shop.waitFor(shop.text(R.string.fee_shop_title))
        shop.press(shop.text(R.string.fee_shop_title))
        shop.waitFor(shop.text(R.string.fee_saved))
        // Shop 7's state is read while holding the server's monitor, as the other server reads in
        // these tests do.
        assertEquals(PAYER_SHOP, synchronized(shop.server) { shop.server.shop(7).feePayer })
    }

    @Test
    fun notificationsAreAskedForAndTheShortcutsOpenTheirScreens() {
        shop.signIn()
        val activity = shop.compose.activity
        // Keeps the previous request, so each answer first checks that a new request was made.
        var asked: Any? = null
        // The system asks in its own dialog, which pauses the app; the answer is read as it resumes.
        fun answer(grant: Boolean) {
            val request = shadowOf(activity).lastRequestedPermission
            assertNotSame(asked, request)
            asked = request
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            shadowOf(shop.app).run { if (grant) grantPermissions(*request.requestedPermissions) else denyPermissions(*request.requestedPermissions) }
            // Going to STARTED and then to RESUMED replays the pause and resume that the system
            // dialog causes.
            shop.compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        }
        // Opening the shop with notifications off asks for them, and the home notice stays until they are allowed.
        shop.compose.onNodeWithContentDescription(shop.text(R.string.home_switch_desc)).performClick()
        // The first answer is a denial, so the home notice must appear.
        answer(grant = false)
        shop.waitFor(shop.text(R.string.home_notifications_off_title))
        shop.press(shop.text(R.string.action_allow))
        answer(grant = true)
        // Once the permission is granted, the notice must disappear.
        shop.await { !shop.shows(shop.text(R.string.home_notifications_off_title)) }

        shop.click(shop.text(R.string.tab_settings))
        // Here the whole text must match, unlike shows(), which accepts a substring.
        shop.await { shop.text(R.string.settings_notifications_on) in shop.compose.screenTexts() }
        shop.press(shop.text(R.string.settings_notifications_open))
        // The shadow returns the intent the shortcut started, and reading it takes it off the
        // queue.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(shop.app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        shop.press(shop.text(R.string.settings_battery))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun swahiliShowsSwahiliTextsAndEnglishComesBack() {
        openSettings()
        // Read before the switch, so that its absence and its return can be checked.
        val english = shop.text(R.string.settings_language)
        shop.press(shop.text(R.string.settings_language_sw))
        // swahili() resolves the text from values-sw, whatever the app's current locale.
        shop.waitFor(shop.swahili(R.string.settings_language))
        assertTrue(shop.shows(shop.swahili(R.string.title_settings)))
        assertFalse(shop.shows(english))

        shop.press(shop.swahili(R.string.settings_language_en))
        shop.waitFor(english)
        assertFalse(shop.shows(shop.swahili(R.string.settings_language)))
    }
}
