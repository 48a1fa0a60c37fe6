/*
 * Draws the shop owner's home dashboard in Compose from state the caller passes in, as a scrolling
 * column of cards: pickup, shop status with the online switch, printer, queue, an optional today's
 * stats card and recent activity. It holds no state of its own, and every user action leaves
 * through a lambda parameter, so nothing on screen changes until the caller recomposes with new
 * values. Whether customers can see the shop is worked out once at the top and reused by the
 * status pill, the hidden-reason warning and the customer-facing queue label. PrinterBlock
 * separately draws one PrinterStatus, choosing its colours from the printer's state code.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.ActivityEntry
import com.elnetia.mopshop.data.ShopSettings
import com.elnetia.mopshop.data.ShopSnapshot
import com.elnetia.mopshop.data.StatsDto
import com.elnetia.mopshop.printer.PrinterStatus
import java.util.Locale

/**
 * Lays out the whole home screen from its parameters and only reads them. The toggle, refresh,
 * printer and notification-settings callbacks are required, while the pickup ones default to busy
 * false and no-op lambdas.
 */
@Composable
fun HomeScreen(
    settings: ShopSettings,
    snapshot: ShopSnapshot,
    waitingOrders: Int,
    stats: StatsDto?,
    activity: List<ActivityEntry>,
    lastHeartbeat: Long,
    serverError: String?,
    refreshing: Boolean,
    notificationsEnabled: Boolean,
    onToggleOnline: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    onChoosePrinter: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    pickupBusy: Boolean = false,
    onConfirmPickup: (String) -> Unit = {},
    onScanPickup: () -> Unit = {},
) {
    // The theme colours are read once here and passed down or captured by the child cards below.
    val colors = MopTheme.colors
    // The shop is visible only when the owner wants it online and, if a healthy printer is
    // required, the printer snapshot reports ready. For example, desiredOnline true,
    // requireHealthyPrinter true and ready false gives hidden, while the same case with
    // requireHealthyPrinter false gives visible. With desiredOnline false it is always hidden.
    val visible = settings.desiredOnline && (!settings.requireHealthyPrinter || snapshot.ready)
    // The wait estimate comes from the snapshot using the configured pages per minute, and it
    // feeds both the wait tile and the customer label.
    val queueMinutes = snapshot.queueWaitMinutes(settings.pagesPerMinute)
    // Documents ahead counts both jobs already on the printer and paid orders not yet sent, so 3
    // printer jobs plus 2 waiting orders shows 5. Only the customer-facing label uses this sum.
    val displayedDocumentsAhead = snapshot.queueJobs + waitingOrders

    // The padding comes after verticalScroll, so it sits inside the scrolling content and scrolls
    // with the cards instead of staying fixed around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // The pickup card always renders; with the defaults it ignores input.
        PickupCard(pickupBusy, onConfirmPickup, onScanPickup)
        Spacer(Modifier.height(14.dp))

        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // ifBlank also treats a whitespace-only name as missing and shows the
                    // localized placeholder.
                    val shopName = settings.stationeryName.ifBlank { stringResource(R.string.home_your_shop) }
                    Text(
                        text = shopName,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 18.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The subtitle follows the owner's chosen state, not the computed visibility,
                    // so it can say open while the pill below says hidden.
                    Text(
                        text = stringResource(if (settings.desiredOnline) R.string.home_open_for_orders else R.string.home_closed),
                        color = colors.mutedStrong,
                        fontSize = 13.sp,
                    )
                }
                // The description is resolved here because stringResource is composable and cannot
                // be called inside the non-composable semantics block.
                val switchDesc = stringResource(R.string.home_switch_desc)
                // The switch is fully controlled: it reports the new value through onToggleOnline
                // and only moves once the caller updates settings.desiredOnline.
                Switch(
                    checked = settings.desiredOnline,
                    onCheckedChange = onToggleOnline,
                    modifier = Modifier.semantics { contentDescription = switchDesc })
            }

            Spacer(Modifier.height(14.dp))
            CardDivider()
            Spacer(Modifier.height(14.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusPill(
                    text = stringResource(if (visible) R.string.home_visible else R.string.home_hidden),
                    color = if (visible) colors.success else colors.danger,
                    background = if (visible) colors.successContainer else colors.dangerContainer,
                    icon = if (visible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                )
                Spacer(Modifier.width(10.dp))
                // The heartbeat time goes through formatAge and is shown on one line, cut off with
                // an ellipsis if it is too long.
                Text(
                    text = stringResource(R.string.home_told_mop, formatAge(lastHeartbeat)),
                    color = colors.muted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Given how visible is computed, this warning shows exactly when the owner wants to be
            // open, a healthy printer is required and the snapshot is not ready.
            if (settings.desiredOnline && !visible) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.home_hidden_reason),
                    color = colors.warning,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }

            // Any non-null error string is shown, whatever the visibility state, with the raw
            // message inserted into the localized template.
            if (serverError != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.home_server_unreachable, serverError),
                    color = colors.danger,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }

            // The disabled-notifications notice only matters while the shop is meant to be open,
            // so it stays hidden when the owner has closed the shop.
            if (settings.desiredOnline && !notificationsEnabled) {
                Spacer(Modifier.height(12.dp))
                InlineNotice(
                    text = stringResource(R.string.home_notifications_off_body),
                    textColor = colors.warning,
                    backgroundColor = colors.warningContainer,
                    icon = Icons.Default.NotificationsOff,
                    title = stringResource(R.string.home_notifications_off_title),
                    action = {
                        NotificationSettingsButton(
                            onOpenNotificationSettings = onOpenNotificationSettings,
                            colors = colors,
                        )
                    },
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // Printer
        SectionCard {
            // Printer details are delegated, and the chooser callback is handed through unchanged.
            PrinterSection(snapshot, colors, onChoosePrinter)
        }

        Spacer(Modifier.height(14.dp))

        // Queue
        SectionCard {
            SectionTitle(stringResource(R.string.section_queue))
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The four queue tiles share the row equally, each taking a quarter of the width.
                StatTile(stringResource(R.string.stat_paid_waiting), waitingOrders.toString(), Modifier.weight(1f))
                StatTile(stringResource(R.string.stat_on_printer), snapshot.queueJobs.toString(), Modifier.weight(1f))
                StatTile(stringResource(R.string.stat_pages_left), snapshot.queuePages.toString(), Modifier.weight(1f))
                // A wait of zero or less shows the dash string instead of "0 minutes".
                StatTile(
                    stringResource(R.string.stat_est_wait),
                    if (queueMinutes > 0) stringResource(R.string.stat_wait_minutes, queueMinutes) else stringResource(R.string.time_dash),
                    Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(14.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.subtle, RoundedCornerShape(14.dp))
                    .padding(12.dp)
            ) {
                Column {
                    Text(
                        text = stringResource(R.string.home_customers_see).uppercase(Locale.ROOT),
                        color = colors.muted,
                        fontSize = 11.sp,
                        letterSpacing = 1.2.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    // While hidden, customers are shown the closed label in place of the queue,
                    // even if jobs are waiting.
                    Text(
                        text = if (visible) {
                            queueLabel(displayedDocumentsAhead, queueMinutes)
                        } else {
                            stringResource(R.string.home_shop_closed_label)
                        },
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                    )
                }
            }

            if (snapshot.jobs.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                // At most the first six printer jobs are listed, and any further jobs are left off
                // without a "more" indicator.
                snapshot.jobs.take(6).forEach { job ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 5.dp)
                    ) {
                        Icon(
                            Icons.Default.Print, null,
                            modifier = Modifier.size(14.dp),
                            tint = colors.muted
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            job.name,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Each job line combines its remaining pages and state text through one
                        // localized template.
                        Text(
                            stringResource(R.string.home_job_line, job.pagesRemaining, job.stateText),
                            color = colors.muted,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }

        // Today
        if (stats != null) {
            // The spacer sits inside the null check so that no empty gap is left when stats have
            // not loaded.
            Spacer(Modifier.height(14.dp))
            SectionCard {
                SectionTitle(stringResource(R.string.section_today))
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    StatTile(
                        stringResource(R.string.stat_orders_today),
                        stats.ordersToday.toString(),
                        Modifier.weight(1f)
                    )
                    // The earnings tile gets weight 1.4 against 1 for the others, so it takes
                    // 1.4/3.4, about 41%, of the row for the longer currency text.
                    StatTile(
                        stringResource(R.string.stat_earned_today),
                        formatTzs(stats.incomeToday),
                        Modifier.weight(1.4f)
                    )
                    StatTile(stringResource(R.string.stat_orders_total), stats.totalOrders.toString(), Modifier.weight(1f))
                }
            }
        }

        // Activity
        Spacer(Modifier.height(14.dp))
        SectionCard {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Box(Modifier.weight(1f)) {
                    SectionTitle(stringResource(R.string.section_activity))
                }
                // The button is disabled while a refresh runs so that repeated taps do not call
                // onRefresh again, and the bar below shows progress meanwhile.
                TextButton(onClick = onRefresh, enabled = !refreshing) {
                    RefreshButtonLabel(refreshing)
                }
            }
            if (refreshing) {
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(6.dp))
            if (activity.isEmpty()) {
                Text(
                    text = stringResource(R.string.home_no_activity),
                    color = colors.mutedStrong,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            } else {
                // Up to twelve entries are shown in the order the list already has, with no
                // sorting here.
                activity.take(12).forEach { entry ->
                    Row(
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                    ) {
                        // The when is used as an expression, so it must cover every Level; a new
                        // level will not compile until it gets an icon and tint here.
                        val (icon, tint) = when (entry.level) {
                            ActivityEntry.Level.SUCCESS -> Icons.Default.CheckCircle to colors.success
                            ActivityEntry.Level.WARNING -> Icons.Default.Warning to colors.warning
                            ActivityEntry.Level.ERROR -> Icons.Default.Error to colors.danger
                            ActivityEntry.Level.INFO -> Icons.Default.Info to colors.muted
                        }
                        Icon(
                            icon, null, modifier = Modifier
                                .size(15.dp), tint = tint
                        )
                        Spacer(Modifier.width(9.dp))
                        Text(
                            entry.text,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(Modifier.width(8.dp))
                        // Each entry's timestamp goes through formatClock and sits in its own
                        // small muted column at the right.
                        Text(formatClock(entry.at), color = colors.muted, fontSize = 11.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one printer's status: a header row with its name, host and a coloured headline pill, then
 * an ink bar when an ink level is known, then up to four issue bullets. The pill colour is chosen
 * from the state code alone.
 */
@Composable
internal fun PrinterBlock(status: PrinterStatus) {
    val colors = MopTheme.colors
    // The order of checks matters: an exact "ready" code is green, any code in BLOCKING_STATES is
    // red, and everything else, unknown codes included, falls through to the warning colours.
    val (tint, tintBg) = when {
        status.stateCode == "ready" -> colors.success to colors.successContainer
        status.stateCode in PrinterStatus.BLOCKING_STATES -> colors.danger to colors.dangerContainer
        else -> colors.warning to colors.warningContainer
    }

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBox(Icons.Default.Print)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    status.makeAndModel.ifBlank { status.target?.displayName ?: stringResource(R.string.home_printer_default) },
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                // With no target the host text is empty, so this line renders as blank space
                // rather than failing.
                Text(status.target?.host.orEmpty(), color = colors.muted, fontSize = 11.sp)
            }
            Spacer(Modifier.width(8.dp))
            StatusPill(status.headline, tint, tintBg)
        }

        // The whole ink row is skipped when inkLevel is null, so the issues follow straight after
        // the header.
        status.inkLevel?.let { ink ->
            Spacer(Modifier.height(12.dp))
            // The whole row is read out as one item with the ink level as its description.
            val inkDesc = stringResource(R.string.home_ink_level, ink)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = inkDesc },
            ) {
                // The drop and the bar both turn to the warning colour from the separate inkLow
                // flag, not from a threshold on the ink value computed here.
                Icon(
                    Icons.Default.WaterDrop, null,
                    modifier = Modifier.size(15.dp),
                    tint = if (status.inkLow) colors.warning else colors.muted
                )
                Spacer(Modifier.width(8.dp))
                // The integer level is scaled to a fraction, so ink 45 draws the bar 0.45 full.
                LinearProgressIndicator(
                    progress = { ink / 100f },
                    modifier = Modifier
                        .weight(1f)
                        .height(7.dp),
                    color = if (status.inkLow) colors.warning else colors.success,
                    trackColor = colors.subtle,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "$ink%",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        if (status.issues.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // Only the first four issues are listed, and any more are dropped silently.
            status.issues.take(4).forEach {
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(vertical = 2.dp)
                ) {
                    // The bullet is a separate Text, so wrapped issue lines align under the issue
                    // text rather than under the bullet.
                    Text("•", color = colors.muted, fontSize = 12.sp)
                    Spacer(Modifier.width(7.dp))
                    Text(it, color = colors.mutedStrong, fontSize = 12.sp, lineHeight = 17.sp)
                }
            }
        }
    }
}
