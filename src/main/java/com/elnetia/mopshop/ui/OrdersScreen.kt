/*
 * Renders the shop's order queue as one scrolling list with a pickup card at the top, followed by
 * either an empty-state message or a mode hint and one card per order. Each order card shows the
 * order's title line, customer and time, a colour or black-and-white pill, a row of page, copy and
 * price stats, optional layout and finishing lines, and a print button. All order state arrives as
 * parameters, and actions go back to the caller through the callbacks, so nothing is stored here.
 * The single `busy` flag and `printerReady` are shared by every card's button.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.OrderDto

@Composable
fun OrdersScreen(
    orders: List<OrderDto>,
    autoPrint: Boolean,
    printerReady: Boolean,
    busy: Boolean,
    onPrint: (OrderDto) -> Unit,
    pickupBusy: Boolean = false,
    onConfirmPickup: (String) -> Unit = {},
    onScanPickup: () -> Unit = {},
) {
    val colors = MopTheme.colors
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The pickup card is always the first item, even when there are no orders, and its three
        // parameters are forwarded unchanged.
        item { PickupCard(pickupBusy, onConfirmPickup, onScanPickup) }
        if (orders.isEmpty()) {
            item { EmptyState(title = stringResource(R.string.orders_empty_title)) }
            // Ends the list builder early, so an empty queue shows only the pickup card and the
            // empty state, with no hint text.
            return@LazyColumn
        }
        // The hint text changes with `autoPrint`, but the print buttons below behave the same in
        // both modes.
        item {
            Text(
                text = stringResource(
                    if (autoPrint) R.string.orders_auto_hint else R.string.orders_manual_hint,
                ),
                color = colors.mutedStrong,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
        // LazyColumn keys must be unique, so two orders with the same `orderId` in the list would
        // fail at runtime.
        items(orders, key = { it.orderId }) { order ->
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.orders_title_format, order.orderId, order.fileName),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                        Spacer(Modifier.height(4.dp))
                        // Blank parts are dropped before joining, so a blank user name gives just
                        // the time, not a line starting with the separator.
                        Text(
                            text = listOf(order.userName, formatServerTime(order.createdAt))
                                .filter { it.isNotBlank() }
                                .joinToString(" · "),
                            color = colors.mutedStrong,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    StatusPill(
                        text = stringResource(if (order.isColour) R.string.orders_colour else R.string.orders_bw),
                        color = if (order.isColour) colors.info else colors.mutedStrong,
                        background = if (order.isColour) colors.infoContainer else colors.subtle,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // The weights 1, 1, 1 and 1.4 add to 4.4, so each count tile gets about 23% of
                    // the row and the price tile about 32%.
                    StatTile(stringResource(R.string.stat_pages), "${order.pages}", Modifier.weight(1f))
                    StatTile(stringResource(R.string.stat_copies), "${order.copies}", Modifier.weight(1f))
                    StatTile(stringResource(R.string.stat_total_pages), "${order.totalPages}", Modifier.weight(1f))
                    StatTile(stringResource(R.string.stat_paid), formatTzs(order.totalPrice), Modifier.weight(1.4f))
                }
                // The sheet count is only shown inside this block. With 2 pages per sheet,
                // single-sided and 5 sheets, it shows the pages-per-sheet text and the sheets
                // text. With 1 page per sheet and single-sided, no line appears even if `sheets`
                // is set.
                if (order.pagesPerSheet > 1 || order.bothSides) {
                    Spacer(Modifier.height(10.dp))
                    val layoutInfo = buildList {
                        if (order.pagesPerSheet > 1) add(stringResource(R.string.orders_pages_per_sheet, order.pagesPerSheet))
                        if (order.bothSides) add(stringResource(R.string.orders_both_sides))
                        // A null or zero sheet count is left out rather than shown as 0.
                        order.sheets?.takeIf { it > 0 }?.let { add(stringResource(R.string.orders_sheets, it)) }
                    }.joinToString(" · ")
                    Text(layoutInfo, color = colors.info, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp)
                }
                // The notes are added as typed by the customer, while binding and lamination use
                // string resources. The line is skipped when all three are absent.
                if (order.binding || order.lamination || !order.extraNotes.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = buildList {
                            if (order.binding) add(stringResource(R.string.orders_binding))
                            if (order.lamination) add(stringResource(R.string.orders_lamination))
                            if (!order.extraNotes.isNullOrBlank()) add(order.extraNotes)
                        }.joinToString(" · "),
                        color = colors.warning,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    )
                }
                Spacer(Modifier.height(14.dp))
                // Because `busy` is shared, one print in progress disables the buttons on every
                // card, and each click passes its whole order to `onPrint`.
                Button(
                    onClick = { onPrint(order) },
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    enabled = printerReady && !busy,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    // `busy` is checked before `printerReady`, so every card shows the spinner and
                    // printing label while busy, whatever the printer state.
                    if (busy) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.orders_printing), fontWeight = FontWeight.SemiBold)
                    } else {
                        Icon(Icons.Default.Print, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        // When not busy, a printer that is not ready leaves the button disabled,
                        // and the label explains why.
                        Text(
                            stringResource(if (printerReady) R.string.orders_print_now else R.string.orders_printer_not_ready),
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
