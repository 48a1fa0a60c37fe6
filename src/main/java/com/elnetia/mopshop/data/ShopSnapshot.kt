package com.elnetia.mopshop.data

import com.elnetia.mopshop.printer.PrinterStatus
import com.elnetia.mopshop.printer.QueueJob
import kotlin.math.ceil
import kotlin.math.max

/** One probe of the shop's printer(s). */
data class ShopSnapshot(
    val printers: List<PrinterStatus> = emptyList(),
    val checkedAt: Long = 0L
) {
    val configured: Boolean get() = printers.isNotEmpty()

    /** The printer in the most trouble — it decides the headline. */
    val worst: PrinterStatus? get() = printers.maxByOrNull { severity(it.stateCode) }

    /** Every printer is ready. */
    val ready: Boolean get() = configured && printers.all { it.ready }

    /** At least one printer answered. */
    val connected: Boolean get() = printers.any { it.reachable }

    /**
     * With no printers there is no worst printer, so this falls back to "not_configured" and the
     * headline is empty.
     */
    val stateCode: String get() = worst?.stateCode ?: "not_configured"
    val headline: String get() = worst?.headline ?: ""

    /**
     * An issue reported by several printers appears once, at its first position.
     */
    val issues: List<String> get() = printers.flatMap { it.issues }.distinct()

    /** Lowest ink % across printers that report it. */
    val inkLevel: Int? get() = printers.mapNotNull { it.inkLevel }.minOrNull()

    val inkLow: Boolean get() = printers.any { it.inkLow }
    val inkEmpty: Boolean get() = printers.any { it.inkEmpty }
    val paperOut: Boolean get() = printers.any { it.paperOut }

    val queueJobs: Int get() = printers.sumOf { it.queueJobs }
    val queuePages: Int get() = printers.sumOf { it.queuePages }
    val jobs: List<QueueJob> get() = printers.flatMap { it.jobs }

    /** Whole minutes the queued pages need at the given print speed. */
    fun queueWaitMinutes(pagesPerMinute: Int): Int {
        if (queuePages <= 0) return 0
        // For example, 25 pages at 12 per minute gives ceil(2.08) = 3 minutes. A speed of zero or
        // less is treated as 1.
        return max(1, ceil(queuePages.toDouble() / max(1, pagesPerMinute)).toInt())
    }

    /**
     * Any state not listed here, including unknown ones, ranks as most severe. On ties,
     * maxByOrNull keeps the first printer in the list.
     */
    private fun severity(state: String): Int = when (state) {
        "ready" -> 0
        "ink_low", "paper_low" -> 1
        else -> 2
    }
}
