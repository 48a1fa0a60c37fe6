package com.elnetia.mopshop

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.elnetia.mopshop.ui.ShopViewModel
import com.elnetia.mopshop.ui.savePrinter
import com.elnetia.mopshop.work.ShopService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * What the operator does in these tests, over [ShopRule]: tabs and buttons, the printer chosen as the
 * settings' picker chooses it, and Shop Mode's service created where the OS would create it.
 */
abstract class OperatorSteps(withPrinter: Boolean) {
    @get:Rule
    val shop = ShopRule(withPrinter)
    var service: ServiceController<ShopService>? = null

    @After
    fun destroyService() {
        service?.destroy()
    }

    val server get() = shop.server
    val viewModel: ShopViewModel get() = ViewModelProvider(shop.compose.activity)[ShopViewModel::class.java]
    fun order(id: Int) = synchronized(server) { server.orders.first { it.id == id } }

    /** Waits for [condition], running the main looper's work (coroutines resumed on Main) meanwhile. */
    fun until(millis: Long = 10_000, condition: () -> Boolean) =
        shop.compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** A stat tile showing [value] over [label]. */
    fun tile(label: String, value: String) = shop.compose.screenTexts().zipWithNext().contains(value to label)

    fun tab(label: Int) = shop.compose.onNode(hasText(shop.text(label)) and hasClickAction()).performClick()

    /** Waits for a button labelled [text] and presses the first, as [press] does. */
    fun tap(text: String) {
        until { shop.compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        shop.press(text)
    }

    /** Chooses the stand-in as the B/W printer, as the settings' picker does, and waits until it reads ready. */
    fun choosePrinter() {
        viewModel.savePrinter(false, shop.printer!!.target)
        until { shop.app.repository.snapshot.value.ready }
    }

    /** Creates and starts ShopService from the start the app asked for, as the OS would. */
    fun startService(): ShopService {
        lateinit var intent: Intent
        until { shadowOf(shop.app).nextStartedService?.also { intent = it } != null }
        assertEquals(ShopService::class.java.name, intent.component?.className)
        return Robolectric.buildService(ShopService::class.java, intent).create().startCommand(0, 1)
            .also { service = it }.get()
    }
}
