/*
 * Explains the platform fee and lets a shop owner pick who pays it, as a Compose card built from
 * profile data. PlatformFeeCard reads the fee from ProfileDto and hides itself when there is no
 * fee. Otherwise it renders two FeeOption rows, each showing a worked example from feeExample on a
 * price of 100. Picking a row calls onChoose with one of the two payer constants. The busy flag
 * disables both rows and shows a saving indicator. When the profile does not allow the owner to
 * choose, both rows stay disabled and a locked notice replaces the footer.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.ProfileDto
import kotlin.math.roundToLong

/**
 * Who pays the platform fee on an order: the customer or the shop. The choice can only be
 * changed when the profile allows the owner to choose; otherwise it is shown read-only.
 */
const val PAYER_CUSTOMER = "student"
const val PAYER_SHOP = "stationery"

/**
 * What the customer pays and what the shop receives for an order under one payer choice.
 */
data class FeeExample(val customerPays: Long, val shopReceives: Long)

/**
 * The fee is either added on top of [price] for the customer, or taken out of the shop's share.
 */
fun feeExample(price: Long, percent: Double, payer: String): FeeExample {
    /**
     * The fee stays fractional here and is rounded once per side. For example, price 100 at
     * percent 2.5 gives a fee of 2.5. The customer branch then yields 103 paid and 100 received,
     * and the shop branch yields 100 paid and 100 - 3 = 97 received.
     */
    val fee = percent * price / 100.0
    return if (payer == PAYER_CUSTOMER) FeeExample(customerPays = (price + fee).roundToLong(), shopReceives = price)
    else FeeExample(customerPays = price, shopReceives = price - fee.roundToLong())
}

/**
 * Renders nothing when dto or its platformFee is null, or when the percent is zero or negative;
 * these early returns happen before any UI is emitted.
 */
@Composable
fun PlatformFeeCard(dto: ProfileDto?, busy: Boolean, onChoose: (String) -> Unit) {
    val fee = dto?.platformFee ?: return
    if (fee.percent <= 0.0) return // fee is off — nothing to explain
    val colors = MopTheme.colors
    // Whole-number percents drop the decimal part, so 3.0 shows as "3" while 2.5 stays "2.5".
    val percent = if (fee.percent == fee.percent.toLong().toDouble()) "${fee.percent.toLong()}"
    else "${fee.percent}"
    // Any payer value other than PAYER_SHOP, including an unrecognised string, is shown as the
    // customer paying.
    val payer = if (fee.payer == PAYER_SHOP) PAYER_SHOP else PAYER_CUSTOMER

    SectionCard {
        SectionTitle(stringResource(R.string.fee_title))
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.fee_intro, percent),
            color = colors.mutedStrong, fontSize = 13.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(12.dp))

        // Both options are enabled only when the profile allows choosing and no save is in
        // progress. Keying remember on onChoose keeps each click lambda the same object across
        // recompositions until onChoose itself changes.
        FeeOption(
            title = stringResource(R.string.fee_customer_title),
            detail = stringResource(R.string.fee_customer_detail),
            example = feeExample(100, fee.percent, PAYER_CUSTOMER),
            selected = payer == PAYER_CUSTOMER,
            enabled = fee.ownerCanChoose && !busy,
            onClick = remember(onChoose) { { onChoose(PAYER_CUSTOMER) } },
        )
        Spacer(Modifier.height(10.dp))
        FeeOption(
            title = stringResource(R.string.fee_shop_title),
            detail = stringResource(R.string.fee_shop_detail),
            example = feeExample(100, fee.percent, PAYER_SHOP),
            selected = payer == PAYER_SHOP,
            enabled = fee.ownerCanChoose && !busy,
            onClick = remember(onChoose) { { onChoose(PAYER_SHOP) } },
        )
        Spacer(Modifier.height(10.dp))
        // Branch order matters: a locked fee shows the warning even while busy, and the saving
        // spinner appears only when choosing is allowed.
        when {
            !fee.ownerCanChoose -> Text(
                stringResource(R.string.fee_locked),
                color = colors.warning, fontSize = 12.sp, lineHeight = 16.sp,
            )
            busy -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.fee_saving), color = colors.mutedStrong, fontSize = 12.sp)
            }
            else -> Text(
                stringResource(R.string.fee_note),
                color = colors.mutedStrong, fontSize = 12.sp, lineHeight = 16.sp,
            )
        }
    }
}

/**
 * The whole column is the click target and carries the radio semantics, so the inner RadioButton
 * only displays state.
 */
@Composable
private fun FeeOption(
    title: String, detail: String, example: FeeExample,
    selected: Boolean, enabled: Boolean, onClick: () -> Unit,
) {
    val colors = MopTheme.colors
    val brand = MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(16.dp)
    // Clipping before border and selectable keeps the selection ripple inside the rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(
                BorderStroke(if (selected) 2.dp else 1.dp, if (selected) brand else MaterialTheme.colorScheme.outline),
                shape,
            )
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null onClick leaves clicks to the parent's selectable modifier, so the option has
            // a single click target.
            RadioButton(selected = selected, onClick = null, enabled = enabled)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                Text(detail, color = colors.mutedStrong, fontSize = 12.sp, lineHeight = 16.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(brand.copy(alpha = 0.08f))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.fee_example_customer), color = colors.mutedStrong, fontSize = 11.sp)
                // formatTzs takes a Double, so the whole-unit Long amounts are widened here.
                Text(formatTzs(example.customerPays.toDouble()), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.fee_example_shop), color = colors.mutedStrong, fontSize = 11.sp)
                Text(formatTzs(example.shopReceives.toDouble()), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The 100 in this caption must match the price passed to feeExample in PlatformFeeCard, or
        // the caption and the amounts disagree.
        Text(
            stringResource(R.string.fee_example_caption, 100),
            modifier = Modifier.padding(top = 6.dp),
            color = colors.mutedStrong, fontSize = 11.sp,
        )
    }
}
