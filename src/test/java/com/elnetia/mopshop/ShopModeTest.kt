/*
 * Runs shop mode with a printer. The home switch turns shop 7 online and offline on the server and
 * starts and stops ShopService. The dashboard tiles and printer headline follow orders 201 to 203
 * and the printer's state. The running service prints each order once, raises a notification when
 * the printer stops, and closes from the action on its foreground notification. Server state is
 * read while holding its monitor, and until waits for a condition.
 */
package com.elnetia.mopshop

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.elnetia.mopshop.ui.formatTzs
import com.elnetia.mopshop.work.ShopService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShopModeTest : OperatorSteps(withPrinter = true) {

    /**
     * Shop 7's online flag, read while holding the server's monitor.
     */
    private fun online() = synchronized(server) { server.shop(7).online }
    private fun flipSwitch() = shop.compose.onNodeWithContentDescription(shop.text(R.string.home_switch_desc)).performClick()

    @Test
    fun theHomeSwitchOpensAndClosesTheShop() {
        shop.signIn()
        choosePrinter()
        flipSwitch()
        startService()
        // Allows up to 15 s for the started service to put the shop online.
        until(15_000) { online() }
        flipSwitch()
        lateinit var stopped: Intent
        // The stopped service can be read only once, so it is captured as it is read.
        until { shadowOf(shop.app).nextStoppedService?.also { stopped = it } != null }
        assertEquals(ShopService::class.java.name, stopped.component?.className)
        assertFalse(online())
        assertTrue(shop.shows(shop.text(R.string.home_closed)))
    }

    @Test
    fun theDashboardShowsPrinterQueueTodayAndActivityAndRefreshes() {
        shop.signIn()
        choosePrinter()
        val waiting = shop.text(R.string.stat_paid_waiting)
        shop.waitFor(shop.text(R.string.printer_headline_ready))
        // Three paid orders are waiting at the start.
        until { tile(waiting, "3") }
        // "Earned today" is the formatted sum of the shopAmount values of orders 201, 202 and 203.
        until { tile(shop.text(R.string.stat_earned_today), formatTzs(listOf(201, 202, 203).sumOf { order(it).shopAmount })) }
        assertTrue(shop.shows(shop.text(R.string.log_signed_in, "Kalamu Print Shop")))
        // Order 203 printed elsewhere and the printer switched off: the refresh shows both.
        synchronized(server) { order(203).status = "printed" }
        shop.printer!!.close()
        tap(shop.text(R.string.home_check_now))
        until { tile(waiting, "2") && shop.shows(shop.text(R.string.printer_not_reachable)) }
    }

    @Test
    fun shopModePrintsEachOrderOnceAlertsOnAStoppedPrinterAndClosesFromItsNotice() {
        shop.signIn()
        choosePrinter()
        // 5 s is the lowest interval the store keeps, as ShopStoreTest shows.
        viewModel.setOrderPollSeconds(5)
        viewModel.setPrinterCheckSeconds(5)
        viewModel.setOnline(true)
        val running = startService()
        val notices = shadowOf(running.getSystemService(NotificationManager::class.java))
        val printer = shop.printer!!
        // Waits until the printer holds at least three jobs and the server marks all three orders
        // printed.
        until(60_000) { printer.printed().size >= 3 && listOf(201, 202, 203).all { order(it).status == "printed" } }
        // The printer refuses jobs while it prints (server-error-busy): wait until a check finds it idle.
        val printedAt = System.currentTimeMillis()
        // checkedAt later than printedAt ensures the ready, empty-queue state comes from a check
        // made after printing.
        until(60_000) { shop.app.repository.snapshot.value.let { it.checkedAt > printedAt && it.ready && it.queueJobs == 0 } }
        // A confirmation lost: the server offers order 201 again; the next order checks (every 5 s) must not print it again.
        synchronized(server) { order(201).status = "pending" }
        // The timeout is the expected result: no fourth job appears within 8 s.
        assertThrows(ComposeTimeoutException::class.java) { until(8_000) { printer.printed().size > 3 } }

        printer.close()
        val alert = shop.text(R.string.alert_printer_title, shop.text(R.string.printer_not_reachable))
        until(15_000) { notices.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == alert } }

        // The foreground notice has one action. Robolectric only records the start request that it
        // sends, so the next line hands that request to the service controller.
        shadowOf(running).lastForegroundNotification.actions.single().actionIntent.send()
        service!!.withIntent(shadowOf(shop.app).nextStartedService).startCommand(0, 2)
        until { shadowOf(running).isStoppedBySelf && !shop.stored().desiredOnline }
        // Closing reports an "offline" heartbeat status to the server.
        assertEquals("offline", synchronized(server) { server.shop(7).heartbeat["status"] })
        shop.waitFor(shop.text(R.string.log_shop_closed_notification))
    }
}
