/*
 * Drives the Orders tab from end to end against the local IPP printer. It signs in, picks the B/W
 * printer, prints order 201 by hand, then checks that the spooled bytes equal the order's PDF.
 */
package com.elnetia.mopshop

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrdersTest : OperatorSteps(withPrinter = true) {

    @Test
    fun printNowPutsTheDocumentInTheSpoolAndTheOrderLeavesTheList() {
        shop.signIn()
        choosePrinter()
        tab(R.string.tab_orders)
        val row = shop.text(R.string.orders_title_format, 201, "Assignment_1.pdf")
        shop.waitFor(shop.text(R.string.orders_auto_hint))
        // Scrolls the list to the row first, so that its Print now button is on screen when tap
        // looks for it.
        shop.compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(row))
        tap(shop.text(R.string.orders_print_now))
        // The three conditions must hold together, and the real printer gets 30 s to reach them.
        until(30_000) { order(201).status == "printed" && shop.printer!!.printed().size == 1 && !shop.shows(row) }
        assertArrayEquals(order(201).pdf, shop.printer!!.printed().single().readBytes())
    }
}
