package com.elnetia.mopshop.printer

import android.content.Context
import com.elnetia.mopshop.R
import com.elnetia.mopshop.str
import kotlin.math.ceil
import kotlin.math.max

/**
 * A snapshot of a printer's state: supplies, paper, queue and reachability.
 */
data class PrinterStatus(
    val target: PrinterTarget? = null,
    /** True when the printer could be reached. */
    val reachable: Boolean = false,
    /** One of the STATE_* codes below. */
    val stateCode: String = STATE_NOT_CONFIGURED,
    /** Human headline, already resolved to the operator's language. */
    val headline: String = "",
    /** Human detail sentences, already resolved to the operator's language. */
    val issues: List<String> = emptyList(),
    /** Ink level, or null when it is unknown. */
    val inkLevel: Int? = null,
    val inkLow: Boolean = false,
    /** True when ink is reported empty. Distinct from [inkLow]. */
    val inkEmpty: Boolean = false,
    val paperOut: Boolean = false,
    val paperLow: Boolean = false,
    /** Jobs in the printer's queue. */
    val jobs: List<QueueJob> = emptyList(),
    val queueJobs: Int = 0,
    /** Total pages still to print in the printer's queue. */
    val queuePages: Int = 0,
    val supportsPdf: Boolean = true,
    val supportsDuplex: Boolean = false,
    val makeAndModel: String = "",
    val checkedAt: Long = System.currentTimeMillis(),
) {
    val configured: Boolean get() = target != null

    /** True only when the printer is reachable and in a state that accepts jobs. */
    val ready: Boolean get() = reachable && stateCode !in BLOCKING_STATES

    /** The issues joined with "; ". */
    val issueText: String get() = issues.joinToString("; ")

    /**
     * Whole minutes of work already sitting in the printer's queue at [pagesPerMinute],
     * at least 1 when there are pages. 0 when the queue has no pages.
     */
    fun queueWaitMinutes(pagesPerMinute: Int): Int = when {
        queuePages <= 0 -> 0
        else -> ceil(queuePages.toDouble() / max(1, pagesPerMinute)).toInt().coerceAtLeast(1)
    }

    companion object {
        const val STATE_NOT_CONFIGURED = "not_configured"
        const val STATE_READY = "ready"
        const val STATE_INK_LOW = "ink_low"
        const val STATE_NO_PAPER = "no_paper"
        const val STATE_JAM = "jam"
        const val STATE_DISCONNECTED = "disconnected"
        const val STATE_DOOR_OPEN = "door_open"
        const val STATE_PAUSED = "paused"
        const val STATE_NO_INK = "no_ink"
        const val STATE_PAPER_LOW = "paper_low"
        const val STATE_NEEDS_SERVICE = "needs_service"

        /** States in which the printer cannot accept a job. */
        val BLOCKING_STATES = setOf(STATE_NO_INK, STATE_NO_PAPER, STATE_JAM, STATE_DOOR_OPEN,
                STATE_PAUSED, STATE_DISCONNECTED, STATE_NOT_CONFIGURED, STATE_NEEDS_SERVICE)

        fun notConfigured(): PrinterStatus = PrinterStatus(stateCode = STATE_NOT_CONFIGURED)

        /** A status for when the printer could not be reached. */
        fun unreachable(context: Context, target: PrinterTarget, reason: String): PrinterStatus =
                PrinterStatus(
                        target = target,
                        reachable = false,
                        stateCode = STATE_DISCONNECTED,
                        headline = str(context, R.string.printer_not_reachable),
                        issues = listOf(reason),
                        makeAndModel = target.makeAndModel,
                )
    }
}
