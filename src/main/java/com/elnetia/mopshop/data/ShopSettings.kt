package com.elnetia.mopshop.data

import com.elnetia.mopshop.printer.PrinterTarget

/** Config for one whole shop. */
data class ShopSettings(
    val stationeryId: Int = 0,
    val stationeryName: String = "",
    val email: String = "",
    val apiToken: String = "",
    val desiredOnline: Boolean = false,
    val bwPrinter: PrinterTarget? = null,
    val colourPrinter: PrinterTarget? = null,
    val autoPrint: Boolean = true,
    val requireHealthyPrinter: Boolean = true,
    val twoSided: Boolean = false,
    val pagesPerMinute: Int = 12,
    val inkLowThreshold: Int = 20,
    val printerCheckSeconds: Int = 20,
    val orderPollSeconds: Int = 20
) {
    /**
     * Zero (the default) and negative ids both count as logged out.
     */
    val loggedIn: Boolean get() = stationeryId > 0

    /** The printer for a job of the given colour — each tier falls back to the other if only one is set. */
    fun printerFor(colour: Boolean): PrinterTarget? =
        if (colour) colourPrinter ?: bwPrinter else bwPrinter ?: colourPrinter

    /** Distinct printers, compared by host:port. */
    fun printers(): List<PrinterTarget> {
        val seen = HashSet<String>()
        // Deduplication keys only on host and port. The black-and-white printer comes first, so it
        // is the one kept when both tiers point at the same device.
        return listOfNotNull(bwPrinter, colourPrinter).filter { seen.add("${it.host}:${it.port}") }
    }
}
