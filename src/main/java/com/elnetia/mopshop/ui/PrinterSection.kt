/*
 * Draws the printer part of a column from a ShopSnapshot: a section title with the age of
 * snapshot.checkedAt, then one of two bodies. An unconfigured snapshot gets a bold heading, muted
 * explanation and a button that calls onChoosePrinter. A configured one gets a PrinterBlock for
 * each entry in snapshot.printers, in list order.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.ShopSnapshot

@Composable
internal fun ColumnScope.PrinterSection(
    snapshot: ShopSnapshot,
    colors: MopColors,
    onChoosePrinter: () -> Unit,
) {
    SectionTitle(stringResource(R.string.section_printer), formatAge(snapshot.checkedAt))
    Spacer(Modifier.height(12.dp))
    if (!snapshot.configured) {
        Text(stringResource(R.string.home_no_printer_title), fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.home_no_printer_body),
            color = colors.mutedStrong,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(6.dp))
        // Zero content padding keeps the button's text flush with the texts above it rather than
        // indented.
        TextButton(
            onClick = onChoosePrinter,
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(stringResource(R.string.home_choose_printer), fontWeight = FontWeight.Bold)
        }
    } else {
        // A configured snapshot with an empty printers list shows only the title and its spacer.
        snapshot.printers.forEachIndexed { index, printer ->
            if (index > 0) {
                // Dividers go only between printers: with three printers, indexes 1 and 2 each add
                // a divider padded by 14 dp on both sides, giving two.
                Spacer(Modifier.height(14.dp))
                CardDivider()
                Spacer(Modifier.height(14.dp))
            }
            PrinterBlock(printer)
        }
    }
}
