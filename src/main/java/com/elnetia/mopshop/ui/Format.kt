package com.elnetia.mopshop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.elnetia.mopshop.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Short local clock (HH:mm), e.g. "14:03"; "—" when [millis] is not positive. */
fun formatClock(millis: Long): String =
    if (millis <= 0) "—" else clockShort.format(Date(millis))

private val clockShort = SimpleDateFormat("HH:mm", Locale.getDefault())

/** Tanzania Shillings, e.g. "TZS 1,400". */
fun formatTzs(amount: Double): String =
    "TZS " + String.format(Locale.US, "%,.0f", amount)

/** Trim a server timestamp to its first 16 characters. */
fun formatServerTime(value: String): String =
    value.take(16)

/** Relative age of a past event; the "never" text when [millis] is not positive. */
@Composable
fun formatAge(millis: Long): String {
    if (millis <= 0) return stringResource(R.string.time_never)
    // Whole seconds elapsed. A future millis gives a negative value and reads as "just now".
    val seconds = (System.currentTimeMillis() - millis) / 1000
    return when {
        seconds < 10 -> stringResource(R.string.time_just_now)
        seconds < 60 -> stringResource(R.string.time_seconds_ago, seconds.toInt())
        // Minutes and hours are truncated: 125 s gives 2 minutes, 7300 s gives 2 hours.
        seconds < 3600 -> stringResource(R.string.time_minutes_ago, (seconds / 60).toInt())
        else -> stringResource(R.string.time_hours_ago, (seconds / 3600).toInt())
    }
}

/**
 * One line for queue status, with the wait appended when [waitMinutes] is positive.
 * Uses plural resources for the document count.
 */
@Composable
fun queueLabel(count: Int, waitMinutes: Int): String {
    // A zero or negative count returns the "none" text instead of a plural form.
    if (count <= 0) return stringResource(R.string.queue_none)
    // count is passed twice: once to choose the plural form, once as the format argument.
    val docs = pluralStringResource(R.plurals.queue_documents_ahead, count, count)
    return if (waitMinutes > 0) stringResource(R.string.queue_with_wait, docs, waitMinutes) else docs
}
