/*
 * Holds one print-queue job's identity, owner, state text and page progress as an immutable value.
 */
package com.elnetia.mopshop.printer

import kotlin.math.max

/** A job in the print queue. */
data class QueueJob(
    val id: Int,
    val name: String,
    val owner: String,
    val stateText: String,
    val pages: Int,
    val pagesDone: Int,
    val printing: Boolean = false,
) {
    /**
     * Clamped at zero, so 12 done of 10 pages gives 0, not -2.
     */
    val pagesRemaining: Int get() = max(0, pages - pagesDone)
}
