package com.elnetia.mopshop.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.AccountLookupResponse
import com.elnetia.mopshop.data.NetworkDto
import com.elnetia.mopshop.data.TransferDto
import com.elnetia.mopshop.data.WalletResponse
import com.elnetia.mopshop.data.WithdrawalDto

/**
 * Amounts use the same unit as the balances shown through formatTzs.
 */
private val MIN_WITHDRAWAL = 1_000.0
@Composable
fun WalletScreen(
    wallet: WalletResponse?,
    walletError: String?,
    withdrawals: List<WithdrawalDto>,
    busy: Boolean,
    onLoad: () -> Unit,
    onWithdraw: (Double, String, String, String, String) -> Unit,
    onSetPin: (String, String, String) -> Unit,
    onVerifyAccount: (String, String, String) -> Unit = { _, _, _ -> },
    accountLookup: AccountLookupResponse? = null,
    lookupBusy: Boolean = false,
    notice: ShopViewModel.WalletNotice? = null,
    onDismissNotice: () -> Unit = {},
    send: SendUi = SendUi(),
    onLookupRecipient: (String) -> Unit = {},
    onClearRecipient: () -> Unit = {},
    onSendMoney: (shopId: String, amount: Double, message: String) -> Unit = { _, _, _ -> },
    onClearSend: () -> Unit = {},
    onChangePin: (current: String, next: String, confirm: String, email: String) -> Unit = { _, _, _, _ -> }
) {
    LaunchedEffect(Unit) { onLoad() }
    val colors = MopTheme.colors

    // Amount, channel and mode use rememberSaveable and survive recreation. The PIN, password and
    // dialog fields use plain remember, so they are not put in the saved-state bundle and reset on
    // recreation.
    var amountText by rememberSaveable { mutableStateOf("") }
    var channel by rememberSaveable { mutableStateOf("mobile") }
    var payoutPin by remember { mutableStateOf("") }
    // A non-null value holds the withdrawal waiting for confirmation and shows the dialog below.
    // Null means there is no dialog.
    var confirmWithdrawal by remember { mutableStateOf<(() -> Unit)?>(null) }
    var confirmSummary by remember { mutableStateOf("") }
    var mode by rememberSaveable { mutableStateOf("withdraw") }
    var showPin by remember { mutableStateOf(false) }
    var shopPassword by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    // A receipt is shown only for a notice that carries a withdrawal id and succeeded or is
    // pending. Every other notice goes to WalletNoticeCard instead, so the two are never shown
    // together.
    val showReceipt = notice?.let { it.withdrawalId != null && (it.success || it.pending) } == true
    val receiptWithdrawal = if (showReceipt) {
        // This is null when the withdrawal list does not yet hold the notice's id. The receipt
        // still shows and receives null.
        withdrawals.firstOrNull { it.id == notice?.withdrawalId }
    } else null
    val scroll = rememberScrollState()

    // Keyed on the notice's id, pending and success flags, so a new notice with the same three
    // values does not rerun this. The amount is cleared only on success or pending, so a failed
    // attempt keeps it for a retry. The scroll to the top brings the notice or receipt, placed
    // just under the balance card, into view.
    LaunchedEffect(notice?.withdrawalId, notice?.pending, notice?.success) {
        if (notice == null) return@LaunchedEffect
        if (notice.success || notice.pending) {
            amountText = ""
        }
        scroll.animateScrollTo(0)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Income hero
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = colors.hero)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    text = stringResource(R.string.wallet_available_balance),
                    color = colors.onHeroMuted,
                    fontSize = 13.sp
                )
                // "…" stands in until the wallet loads, including after a failed load.
                Text(
                    text = wallet?.let { formatTzs(it.availableBalance) } ?: "…",
                    color = colors.onHero,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                wallet?.let { w ->
                    val earned = when {
                        w.printedEarnings > 0.009 -> w.printedEarnings
                        w.printedOrders > 0 -> w.printedEarnings
                        else -> w.netEarnings
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        WalletStat(stringResource(R.string.wallet_earned), formatTzs(earned))
                        WalletStat(stringResource(R.string.wallet_paid_out), formatTzs(w.paidOut))
                        WalletStat(
                            stringResource(R.string.wallet_pending),
                            formatTzs(w.pendingWithdrawals + w.processingWithdrawals)
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = if (w.printedOrders > 0) {
                            stringResource(
                                R.string.wallet_printed_line,
                                formatTzs(earned),
                                w.printedOrders
                            )
                        } else {
                            stringResource(R.string.wallet_printed_empty)
                        },
                        color = indigoLight,
                        fontSize = 11.sp
                    )
                    // The same 0.009 threshold hides awaiting-print amounts below a cent.
                    if (w.awaitingPrintEarnings > 0.009) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = stringResource(
                                R.string.wallet_awaiting_print,
                                formatTzs(w.awaitingPrintEarnings)
                            ),
                            color = indigoLight,
                            fontSize = 11.sp
                        )
                    }
                    val commissionPayer = w.feePayer
                    // The commission line needs three things: a fee payer other than "student"
                    // (any case), a positive percent, and gross above earned by more than 0.009.
                    // Example: gross 10,000, earned 9,000, 10% shows the line. The percent is
                    // truncated, so 12.5 shows as 12.
                    if (!commissionPayer.equals("student", ignoreCase = true) &&
                        w.commissionPercent > 0.0 &&
                        w.grossEarnings > earned + 0.009
                    ) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = stringResource(
                                R.string.wallet_commission_line,
                                formatTzs(w.grossEarnings),
                                w.commissionPercent.toInt()
                            ),
                            color = indigoLight,
                            fontSize = 11.sp
                        )
                    }
                    // The payout row needs both a network and a non-blank mobile money number.
                    w.network?.let { network ->
                        w.mobileMoneyNumber?.takeIf { it.isNotBlank() }?.let {
                            Spacer(Modifier.height(10.dp))
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                NetworkMark(network, 22)
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    text = "${network.name} · ${w.mobileMoneyNumber}",
                                    color = colors.onHero,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
            }
        }

        // The notice card and the receipt are mutually exclusive, decided by showReceipt.
        if (notice != null && !showReceipt) {
            WalletNoticeCard(notice, onDismissNotice)
        }

        if (showReceipt && notice != null) {
            WithdrawalReceipt(notice, receiptWithdrawal, wallet, onDismissNotice)
        } else {
            SectionCard {
                // The error shows only while no wallet is loaded. Once a wallet exists, a later
                // failed load leaves the old wallet on screen here.
                if (wallet == null && walletError != null) {
                    Text(
                        text = stringResource(R.string.wallet_withdraw_title),
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    InlineNotice(
                        text = walletError,
                        textColor = colors.danger,
                        backgroundColor = colors.dangerContainer,
                        icon = Icons.Default.ErrorOutline,
                        title = stringResource(R.string.wallet_load_failed)
                    ) {
                        // Retry calls onLoad directly because the LaunchedEffect above runs only
                        // once per entry into composition.
                        Button(onClick = onLoad) { Text(stringResource(R.string.shop_retry)) }
                    }
                } else if (wallet == null) {
                    Text(
                        text = stringResource(R.string.wallet_withdraw_title),
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            stringResource(R.string.wallet_loading),
                            color = colors.muted,
                            fontSize = 13.sp
                        )
                    }
                } else if (!wallet.hasPayoutPin) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            text = stringResource(R.string.wallet_set_pin_title),
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp
                        )
                        Text(
                            text = stringResource(R.string.wallet_set_pin_body),
                            color = colors.mutedStrong,
                            fontSize = 12.sp,
                            lineHeight = 17.sp
                        )
                        // Strips non-digits and keeps at most 6 characters, so a pasted "12-34 56
                        // 78" becomes "123456".
                        val pinFmt = { s: String -> s.filter { it.isDigit() }.take(6) }
                        OutlinedTextField(
                            value = shopPassword,
                            onValueChange = { shopPassword = it },
                            label = { Text(stringResource(R.string.shop_transfer_shop_password)) },
                            modifier = Modifier.fillMaxWidth(),
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Next
                            ),
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = newPin,
                            onValueChange = { newPin = pinFmt(it) },
                            label = { Text(stringResource(R.string.wallet_set_pin_label)) },
                            modifier = Modifier.fillMaxWidth(),
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword,
                                imeAction = ImeAction.Next
                            ),
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = confirmPin,
                            onValueChange = { confirmPin = pinFmt(it) },
                            label = { Text(stringResource(R.string.wallet_set_pin_confirm)) },
                            modifier = Modifier.fillMaxWidth(),
                            isError = confirmPin.isNotEmpty() && confirmPin != newPin,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword,
                                imeAction = ImeAction.Done
                            ),
                            singleLine = true
                        )
                        // A PIN of 1–3 digits stays in the field, but saving stays disabled until
                        // it reaches 4–6 digits and the confirmation matches.
                        val canSave = !busy &&
                            shopPassword.isNotBlank() &&
                            newPin.length in 4..6 &&
                            confirmPin == newPin
                        // All three fields are cleared as soon as onSetPin is called, whatever its
                        // outcome, so a failed attempt has to be typed again.
                        Button(
                            onClick = {
                                onSetPin(shopPassword, newPin, confirmPin)
                                shopPassword = ""
                                newPin = ""
                                confirmPin = ""
                            },
                            enabled = canSave,
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(12.dp)
                        ) { Text(stringResource(R.string.wallet_set_pin_button)) }
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilterChip(
                                selected = mode == "withdraw",
                                onClick = { mode = "withdraw" },
                                label = { Text(stringResource(R.string.wallet_mode_withdraw)) }
                            )
                            // The send chip exists only when the wallet allows sending.
                            if (wallet.canSendMoney) {
                                FilterChip(
                                    selected = mode == "send",
                                    onClick = { mode = "send" },
                                    label = { Text(stringResource(R.string.wallet_mode_send)) }
                                )
                            }
                        }

                        // The saved mode can still be "send" after canSendMoney turns false.
                        // Checking both shows the withdraw form in that case.
                        if (mode == "send" && wallet.canSendMoney) {
                            SendMoneyForm(
                                wallet = wallet,
                                busy = busy,
                                send = send,
                                onLookupRecipient = onLookupRecipient,
                                onClearRecipient = onClearRecipient,
                                onSendMoney = onSendMoney,
                                onClearSend = onClearSend
                            )
                        } else {
                            WithdrawForm(
                                wallet = wallet,
                                busy = busy,
                                channel = channel,
                                onChannel = { channel = it },
                                amountText = amountText,
                                onAmountText = { amountText = it },
                                payoutPin = payoutPin,
                                onPayoutPin = { payoutPin = it },
                                accountLookup = accountLookup,
                                lookupBusy = lookupBusy,
                                onVerifyAccount = onVerifyAccount,
                                onWithdraw = onWithdraw,
                                onConfirm = { summary, action ->
                                    confirmSummary = summary
                                    confirmWithdrawal = action
                                }
                            )
                        }

                        TextButton(
                            onClick = { showPin = true },
                            modifier = Modifier.align(Alignment.End)
                        ) {
                            Text(stringResource(R.string.wallet_change_pin))
                        }
                    }
                }
            }
        }

        // Send history
        if (wallet != null && wallet.canSendMoney) {
            SectionCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = stringResource(R.string.send_history_title),
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    // The empty message and the loop both depend on transfers, so exactly one of
                    // them renders.
                    if (wallet.transfers.isEmpty()) {
                        Text(
                            text = stringResource(R.string.send_history_empty),
                            color = colors.muted,
                            fontSize = 13.sp
                        )
                    }
                    // Dividers go between rows only, so none comes before the first transfer.
                    wallet.transfers.forEachIndexed { index, transfer: TransferDto ->
                        if (index > 0) CardDivider()
                        TransferRow(transfer)
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }

    if (showPin) {
        // The dialog closes itself through the first callback. onChangePin receives current, new
        // and confirmed PIN plus email.
        ChangePinDialog(busy, { showPin = false }, onChangePin)
    }

    // The action is cleared before it runs, so the dialog leaves on the next recomposition.
    // Dismissing or cancelling drops the action without running it.
    confirmWithdrawal?.let { confirm ->
        AlertDialog(
            onDismissRequest = { confirmWithdrawal = null },
            confirmButton = {
                Button(onClick = {
                    confirmWithdrawal = null
                    confirm()
                }) { Text(stringResource(R.string.wallet_withdraw_button)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmWithdrawal = null }) { Text(stringResource(R.string.shop_cancel)) }
            },
            title = { Text(stringResource(R.string.wallet_confirm_title)) },
            text = {
                Text(stringResource(R.string.wallet_confirm_body, confirmSummary), lineHeight = 20.sp)
            }
        )
    }
}

/**
 * Mobile networks use two-digit prefixes, and no network repeats another's prefix. AzamPesa has an
 * empty list and so has no prefix to match.
 */
private val DEFAULT_MOBILE = listOf(
    NetworkDto(
        key = "mpesa",
        name = "M-Pesa",
        description = "M-Pesa (Vodacom)",
        colorHex = "#e60000",
        prefixes = listOf("74", "75", "76", "79"),
        group = "mobile",
        brandAssetId = "Mpesa"
    ),
    NetworkDto(
        key = "tigo",
        name = "Mixx by Yas",
        description = "Mixx by Yas (Tigo Pesa)",
        colorHex = "#0d2f6b",
        prefixes = listOf("65", "67", "71", "77"),
        group = "mobile",
        brandAssetId = "Tigo"
    ),
    NetworkDto(
        key = "airtel",
        name = "Airtel Money",
        description = "Airtel Money",
        colorHex = "#e40000",
        prefixes = listOf("68", "69", "78"),
        group = "mobile",
        brandAssetId = "Airtel"
    ),
    NetworkDto(
        key = "halopesa",
        name = "HaloPesa",
        description = "HaloPesa (Halotel)",
        colorHex = "#f26522",
        prefixes = listOf("61", "62", "63"),
        group = "mobile",
        brandAssetId = "Halopesa"
    ),
    NetworkDto(
        key = "azampesa",
        name = "AzamPesa",
        description = "AzamPesa",
        colorHex = "#0b8a9e",
        prefixes = emptyList(),
        group = "mobile",
        brandAssetId = "Azampesa"
    )
)

/**
 * Banks carry no prefixes and use group "bank" to separate them from the mobile list.
 */
private val DEFAULT_BANKS = listOf(
    NetworkDto(
        key = "nmb",
        name = "NMB",
        description = "NMB Bank",
        colorHex = "#f58220",
        prefixes = emptyList(),
        group = "bank",
        brandAssetId = "NMB"
    ),
    NetworkDto(
        key = "crdb",
        name = "CRDB",
        description = "CRDB Bank",
        colorHex = "#0b6b3a",
        prefixes = emptyList(),
        group = "bank",
        brandAssetId = "CRDB"
    )
)
