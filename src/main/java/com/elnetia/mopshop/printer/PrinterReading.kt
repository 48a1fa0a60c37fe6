/*
 * Turns an IPP printer-attributes reply, plus an optional jobs reply, into one PrinterStatus. read
 * normalises the printer's state reasons, state code and marker levels into boolean conditions,
 * picks a single status kind by fixed priority, and builds localized issue lines and a headline
 * from the same flags. readJobs turns each job group into a QueueJob, using jobStateLabel for its
 * text. Nothing is kept between calls, so the result depends only on the arguments.
 */
package com.elnetia.mopshop.printer

import android.content.Context
import com.elnetia.mopshop.R
import com.elnetia.mopshop.str

// Maps a decoded IPP reply into printer state.
object PrinterReading {
    /**
     * IPP printer-state values are 4 for processing and 5 for stopped. Job-state values are 5 for
     * processing and 7 for canceled.
     */
    private const val STATE_PROCESSING = 4
    private const val STATE_STOPPED = 5
    private const val JOB_PROCESSING = 5
    private const val JOB_CANCELED = 7

    fun read(
        context: Context,
        target: PrinterTarget,
        attributes: Ipp.Response,
        jobsResponse: Ipp.Response?,
        inkLowThreshold: Int,
    ): PrinterStatus {
        // Without a printer attribute group the printer counts as unreachable, and no other
        // attribute is read.
        val printer = attributes.printerGroup()
            ?: return PrinterStatus.unreachable(
                context, target, str(context, R.string.err_printer_no_description),
            )

        // Severity suffixes are stripped so one name covers every variant, for example
        // "toner-low-warning" becomes "toner-low". Blank and "none" entries are dropped, and the
        // set removes duplicates.
        val reasons = printer.strings("printer-state-reasons")
            .map { it.removeSuffix("-error").removeSuffix("-warning").removeSuffix("-report") }
            .filter { it.isNotBlank() && it != "none" }.toSet()
        // A missing state becomes 0, which matches neither processing nor stopped.
        val state = printer.int("printer-state") ?: 0
        // A missing accepting flag is taken as true, so it alone never makes the printer paused.
        val accepting = printer.boolean("printer-is-accepting-jobs") ?: true

        val markerLevels = printer.ints("marker-levels")
        val markerLow = printer.ints("marker-low-levels")
        // Only levels in 0..100 count, so negative marker values are ignored. Levels [80, -1, 15]
        // give 15, and no valid level gives null.
        val inkLevel = markerLevels.filter { it in 0..100 }.minOrNull()

        val inkEmpty = reasons.any { it in listOf("toner-empty", "marker-supply-empty", "developer-empty", "ink-empty") }
        val inkLow = reasons.any { it in listOf("toner-low", "marker-supply-low", "developer-low", "ink-low") }
        val zeroInk = inkLevel == 0
        // With a threshold of 20, a lowest level of 15 is low even if no marker reports its own
        // low level.
        val lowByLevel = lowByMarkerThresholds(markerLevels, markerLow) ||
            (inkLevel != null && inkLevel <= inkLowThreshold)
        val noInk = inkEmpty || zeroInk
        // Empty ink also sets the warning, so the returned inkLow is true whenever inkEmpty is.
        val inkWarning = inkLow || lowByLevel || noInk

        val paperEmpty = reasons.any { it in listOf("media-empty", "media-needed", "input-tray-missing") }
        val paperLow = "media-low" in reasons
        val mediaJam = reasons.any { it in listOf("media-jam", "jam") }
        val doorOpen = reasons.any { it in listOf("cover-open", "door-open", "interlock-open") }
        // A printer that is not accepting jobs counts as paused even without a paused reason.
        val paused = reasons.any { it in listOf("paused", "moving-to-paused") } || !accepting
        val offline = reasons.any { it in listOf("offline", "shutdown", "timed-out") }
        val serviceRequired = reasons.any {
            it in listOf(
                "service-request", "fuser-over-temp", "fuser-under-temp", "opc-life-over",
                "opc-near-eol", "output-area-full", "spool-area-full", "output-tray-missing",
            )
        } || (state == STATE_STOPPED && "other" in reasons)

        // Without a jobs reply the queue stays empty.
        val queue = jobsResponse?.let { readJobs(context, it) } ?: emptyList()
        val activeJobs = queue.filter { it.pagesRemaining > 0 || it.printing }
        val formats = printer.strings("document-format-supported")
        // An empty format list is assumed to support PDF.
        val supportsPdf = formats.isEmpty() || formats.any { it.equals("application/pdf", ignoreCase = true) }
        val duplex = printer.strings("sides-supported").any { it.startsWith("two-sided") }

        val printing = state == STATE_PROCESSING

        // The first true condition wins, so a jam with low ink gives "jam". The issues list below
        // still reports every condition.
        val kind = when {
            offline -> "disconnected"
            mediaJam -> "jam"
            paperEmpty -> "no_paper"
            noInk -> "no_ink"
            doorOpen -> "door_open"
            serviceRequired -> "needs_service"
            paused -> "paused"
            inkWarning -> "ink_low"
            paperLow -> "paper_low"
            else -> "ready"
        }

        val issues = buildList {
            if (mediaJam) add(str(context, R.string.issue_jam))
            if (paperEmpty) add(str(context, R.string.issue_paper_out))
            if (noInk) add(str(context, R.string.issue_ink_empty))
            if (doorOpen) add(str(context, R.string.issue_door_open))
            if (serviceRequired) add(str(context, R.string.issue_needs_service))
            if (paused) add(str(context, if (accepting) R.string.issue_paused else R.string.issue_not_accepting))
            if (offline) add(str(context, R.string.issue_offline))
            // The low-ink line is skipped when ink is empty, because the empty-ink line is already
            // present.
            if (inkWarning && !noInk) {
                add(if (inkLevel != null) str(context, R.string.issue_ink_low_pct, inkLevel) else str(context, R.string.issue_ink_low))
            }
            if (paperLow) add(str(context, R.string.issue_paper_low))
            if (!supportsPdf) add(str(context, R.string.issue_no_pdf))
            // The printer's own message is added unchanged as the last issue.
            printer.string("printer-state-message")?.let { if (it.isNotBlank()) add(it) }
        }

        // Kotlin requires the else branch because kind is a String.
        val headline = when (kind) {
            "disconnected" -> str(context, R.string.printer_headline_offline)
            "jam" -> str(context, R.string.printer_headline_jam)
            "no_paper" -> str(context, R.string.printer_headline_no_paper)
            "no_ink" -> str(context, R.string.printer_headline_no_ink)
            "door_open" -> str(context, R.string.printer_headline_door_open)
            "needs_service" -> str(context, R.string.printer_headline_needs_attention)
            "paused" -> str(context, R.string.printer_headline_paused)
            "ink_low" -> if (inkLevel != null) str(context, R.string.printer_headline_ready_ink, inkLevel)
                         else str(context, R.string.printer_headline_ready_ink_low)
            "paper_low" -> str(context, R.string.printer_headline_ready_paper_low)
            "ready" -> str(context, if (printing) R.string.printer_headline_printing else R.string.printer_headline_ready)
            else -> str(context, R.string.printer_headline_unknown)
        }

        // queueJobs uses the parsed job count when jobs were read and falls back to
        // queued-job-count. The model name falls back from make-and-model to printer-info to the
        // target's own value.
        return PrinterStatus(
            target = target,
            reachable = true,
            stateCode = kind,
            headline = headline,
            issues = issues,
            inkLevel = inkLevel,
            inkLow = inkWarning,
            inkEmpty = noInk,
            paperOut = paperEmpty,
            paperLow = paperLow,
            jobs = queue,
            queueJobs = if (queue.isNotEmpty()) queue.size else printer.int("queued-job-count") ?: 0,
            queuePages = activeJobs.sumOf { it.pagesRemaining },
            supportsPdf = supportsPdf,
            supportsDuplex = duplex,
            makeAndModel = printer.string("printer-make-and-model") ?: printer.string("printer-info") ?: target.makeAndModel,
        )
    }

    // True when any marker with a valid level is at or below its own low threshold.
    private fun lowByMarkerThresholds(levels: List<Int>, lowLevels: List<Int>): Boolean {
        // Levels are paired with low levels by index, and entries beyond the shorter list are
        // ignored.
        for (i in 0 until minOf(levels.size, lowLevels.size)) {
            val level = levels[i]
            val low = lowLevels[i]
            // Both values must be in 0..100, so an unknown level never triggers the check.
            if (level in 0..100 && low in 0..100 && level <= low) return true
        }
        return false
    }

    private fun readJobs(context: Context, response: Ipp.Response): List<QueueJob> =
        response.jobGroups().mapNotNull { group ->
            val id = group.int("job-id") ?: return@mapNotNull null
            val stateCode = group.int("job-state") ?: 0
            // Jobs at state 7 or above are dropped, which leaves only jobs that have not finished.
            if (stateCode >= JOB_CANCELED) return@mapNotNull null
            // Impression counts are preferred over sheet counts, and a job with neither counts as
            // one page.
            val total = group.int("job-impressions") ?: group.int("job-media-sheets") ?: 1
            val done = group.int("job-impressions-completed") ?: group.int("job-media-sheets-completed") ?: 0
            // pages is at least 1 and pagesDone is clamped to 0..pages. A total of 0 with 3 done
            // gives pages 1 and pagesDone 1.
            QueueJob(
                id = id,
                name = group.string("job-name") ?: str(context, R.string.job_document, id),
                owner = group.string("job-originating-user-name") ?: "",
                stateText = str(context, jobStateLabel(stateCode)),
                pages = total.coerceAtLeast(1),
                pagesDone = done.coerceIn(0, total.coerceAtLeast(1)),
                printing = stateCode == JOB_PROCESSING,
            )
        }

    /**
     * Any code not listed, including 0 from a missing job-state, gets the queued label.
     */
    private fun jobStateLabel(code: Int) = when (code) {
        3 -> R.string.job_state_waiting
        4 -> R.string.job_state_held
        JOB_PROCESSING -> R.string.job_state_printing
        6 -> R.string.job_state_stopped
        JOB_CANCELED -> R.string.job_state_cancelled
        8 -> R.string.job_state_failed
        9 -> R.string.job_state_done
        else -> R.string.job_state_queued
    }
}
