/*
 * Drives the settings' printer picker through the UI against a real ippeveprinter, with discovery
 * faked through Robolectric's NsdManager shadow. One test plays the network's part, announcing and
 * resolving the printer by hand, then tests the printer and stores it. The other fails the search
 * and types the address instead.
 */
package com.elnetia.mopshop

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.elnetia.mopshop.printer.PrinterTarget
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
class PrinterSetupTest {
    @get:Rule
    val shop = ShopRule(withPrinter = true)

    /**
     * Reads back the listeners the app registered, so the test can call them as the system would.
     */
    private val nsd get() = Shadow.extract<ShadowNsdManager>(shop.app.getSystemService(NsdManager::class.java))
    /**
     * Stays empty until the picker starts an IPP search, which is why openPicker waits on it.
     */
    private fun searches() = nsd.getDiscoveryListeners("_ipp._tcp.").orEmpty()
    private fun resolves(service: NsdServiceInfo) = nsd.getResolveListeners(service).orEmpty()

    /** Signs in and opens the picker of the B/W ([colour] false) or colour printer. */
    private fun openPicker(colour: Boolean) {
        shop.signIn()
        shop.click(shop.text(R.string.tab_settings))
        // Index 0 is the B/W printer's Choose button and index 1 the colour printer's.
        shop.press(shop.text(R.string.action_choose), if (colour) 1 else 0)
        shop.await { searches().isNotEmpty() }
    }

    @Test
    fun aFoundPrinterIsListedTestedAndStored() {
        val printer = shop.printer!!
        openPicker(colour = false)
        // The network announces the printer; the app resolves it to its address and TXT record.
        val service = NsdServiceInfo().apply { serviceName = printer.name; serviceType = "_ipp._tcp." }
        searches().single().onServiceFound(service)
        // The resolve is answered only once the app has asked for it. Host, port and the rp and ty
        // TXT entries are filled in first.
        shop.await { resolves(service).isNotEmpty() }
        service.host = InetAddress.getByName("127.0.0.1")
        service.port = printer.port
        service.setAttribute("rp", "ipp/print")
        service.setAttribute("ty", "Test Desk Printer")
        resolves(service).single().onServiceResolved(service)

        // A found printer's row shows its announced name, then its host and port.
        val row = "${printer.name} · 127.0.0.1:${printer.port}"
        shop.waitFor(row)
        shop.press(row)
        shop.confirm(shop.text(R.string.action_test))
        // The test reads make, model and state from ippeveprinter itself.
        shop.waitFor(shop.text(R.string.msg_test_result, "Test Desk Printer", shop.text(R.string.printer_headline_ready)))
        shop.confirm(shop.text(R.string.action_use_this))

        shop.waitFor(row)
        // The stored target equals LocalPrinter's own, so rp became the path and ty the make and
        // model.
        assertEquals(printer.target, shop.stored().bwPrinter)
    }

    @Test
    fun aFailedSearchSaysSoAndATypedAddressIsStored() {
        val printer = shop.printer!!
        openPicker(colour = true)
        // The failed discovery must bring up the failure message, which leaves manual entry open.
        searches().single().onStartDiscoveryFailed("_ipp._tcp.", NsdManager.FAILURE_INTERNAL_ERROR)
        shop.waitFor(shop.text(R.string.picker_search_failed))

        shop.enter(shop.text(R.string.picker_ip), "127.0.0.1")
        shop.enter(shop.text(R.string.picker_port), "${printer.port}")
        shop.confirm(shop.text(R.string.action_use_this))

        // With no announced name, the typed host also serves as the row's name.
        shop.waitFor("127.0.0.1 · 127.0.0.1:${printer.port}")
        // Only the host and port are kept from a typed address, and only the colour slot is
        // filled.
        assertEquals(PrinterTarget("127.0.0.1", printer.port), shop.stored().colourPrinter)
        assertNull(shop.stored().bwPrinter)
    }
}
