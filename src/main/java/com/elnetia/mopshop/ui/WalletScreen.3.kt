package com.elnetia.mopshop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.data.AccountLookupResponse
import com.elnetia.mopshop.data.NetworkDto
import com.elnetia.mopshop.data.WalletResponse

// This file shows part 3 of the top-level functions in WalletScreen.kt. It holds
// the withdraw form's state helpers and confirmation builders, plus the network tile.
// Members used here but declared in other parts:
//   fun parseHex(hex: String): Color
//   private fun setNetworkKey(state: MutableState<String>, s: String)
//   private fun setAccount(state: MutableState<String>, s: String)

private fun readNetworkKey(state: MutableState<String>): String = state.value

private fun readAccount(state: MutableState<String>): String = state.value

// Feeds a picked amount back into the amount field as a whole number.
private fun applyQuickAmount(onAmountChange: (String) -> Unit, amount: Double) {
    // toLong() drops the fraction toward zero, so 2500.9 becomes "2500".
    onAmountChange(amount.toLong().toString())
}

// Feeds a picked amount back into the amount field as a whole number.
private fun applyPresetAmount(onAmountChange: (String) -> Unit, amount: Double) {
    onAmountChange(amount.toLong().toString())
}

// Stores the typed account and, for mobile withdrawals, switches to the network whose
// prefixes match the number, unless the current network takes no prefixes at all.
private fun onAccountTyped(
    method: String,
    networks: List<NetworkDto>,
    accountState: MutableState<String>,
    current: NetworkDto?,
    networkKeyState: MutableState<String>,
    typed: String,
) {
    setAccount(accountState, typed)
    if (method == "mobile") {
        // The first network in list order whose prefixes match wins, so list order settles
        // overlaps.
        val match = networks.firstOrNull { it.matchesPhone(typed) }
        if (match != null) {
            // Only a current network with an empty prefix list blocks the switch; a null current
            // network or null prefixes still let the match apply.
            if (current?.prefixes?.isEmpty() != true) {
                setNetworkKey(networkKeyState, match.key)
            }
        }
    }
}

// Builds the confirmation message and hands it, with the submit action, to the dialog.
private fun confirmWithdraw(
    amount: Double,
    note: String,
    method: String,
    network: NetworkDto?,
    lookup: AccountLookupResponse?,
    wallet: WalletResponse,
    template: String,
    fallbackName: String,
    showConfirm: (String, () -> Unit) -> Unit,
    accountState: MutableState<String>,
    submit: (Double, String, String?, String?, String) -> Unit,
    setAmount: (String) -> Unit,
) {
    // Lipa always uses "P2M" whatever network is picked; otherwise the provider may be null when
    // no network is chosen.
    val provider = if (method == "lipa") "P2M" else network?.provider
    // A blank account is sent as null rather than as an empty string.
    val account = readAccount(accountState).takeIf { !it.isBlank() }
    // An unverified lookup is ignored; the wallet's payment account name is used only when
    // non-blank.
    val holder = lookup?.takeIf { it.verified }?.name
        ?: wallet.paymentAccountName?.takeIf { !it.isBlank() }
    // The template must take three arguments in this order: the formatted amount, the network name
    // and the account.
    val message = String.format(template, formatTzs(amount), network?.name ?: fallbackName, account ?: "")
    val suffix = holder?.let { " ($it)" } ?: ""
    // Nothing is submitted until the dialog runs this action. After submit, only the amount is
    // cleared and the account field keeps its value.
    showConfirm(message + suffix) {
        submit(amount, method, provider, account, note)
        setAmount("")
    }
}

@Composable
private fun NetworkTile(
    dto: NetworkDto,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val accent = parseHex(dto.color)
    val colors = MopTheme.colors
    val borderClr = if (selected) accent else MaterialTheme.colorScheme.outlineVariant
    // The selected tile gets an 8% tint of the network's accent colour.
    val bgClr = if (selected) accent.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surface

    Column(
        modifier = modifier
            .border(BorderStroke(if (selected) 2.dp else 1.dp, borderClr), RoundedCornerShape(14.dp))
            .background(bgClr, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NetworkMark(dto, sizeDp = 36)
        Spacer(Modifier.height(6.dp))
        Text(
            text       = dto.name,
            color      = if (selected) accent else colors.mutedStrong,
            fontSize   = 11.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            textAlign  = TextAlign.Center,
            lineHeight = 13.sp,
            maxLines   = 2,
        )
    }
}
