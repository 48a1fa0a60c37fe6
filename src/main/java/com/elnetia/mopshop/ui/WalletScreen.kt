/*
 * Renders the shop wallet. A balance card comes first. Below it is one of four things, chosen by
 * load state: an error with a retry, a loading row, a first-time payout PIN setup, or the withdraw
 * and send-money forms. The transfer and withdrawal histories follow. Every server action leaves
 * through a callback parameter, and every result comes back as a parameter (wallet, accountLookup,
 * notice, send), so these composables hold only form and dialog state. A withdrawal is built in
 * WithdrawForm, handed up as a summary plus a deferred action, and run only from the confirmation
 * dialog that WalletScreen owns. A notice that carries a withdrawal id then replaces the form with
 * WithdrawalReceipt until it is dismissed. In the withdraw form, a typed mobile number picks the
 * network by prefix. Once the number is complete it also starts a debounced account-name lookup,
 * whose result must match the typed digits before submit is enabled.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.AccountLookupResponse
import com.elnetia.mopshop.data.NetworkDto
import com.elnetia.mopshop.data.TransferDto
import com.elnetia.mopshop.data.WalletResponse
import com.elnetia.mopshop.data.WithdrawalDto
import kotlinx.coroutines.delay

/**
 * Shared floor for both flows: WithdrawForm and SendMoneyForm both compare their parsed amount
 * against it, both to show the minimum-amount error and to keep the submit button disabled.
 * WithdrawForm's preset row also checks the balance against a literal 1000.0 of the same size, so
 * changing this value alone leaves that check as it is.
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
    onSendMoney: (phone: String, amount: Double, payoutPin: String) -> Unit = { _, _, _ -> },
    onClearSend: () -> Unit = {},
    onChangePin: (password: String, currentPin: String, newPin: String, confirm: String) -> Unit = { _, _, _, _ -> }
) {
    // Keyed on Unit, so onLoad runs once each time the screen enters composition, not on every
    // recomposition. The retry button in the error branch calls the same onLoad.
    LaunchedEffect(Unit) { onLoad() }
    val colors = MopTheme.colors

    // The amount, the channel and the mode use rememberSaveable, so they survive configuration
    // changes. The PIN, the shop password, the new PINs and the dialog flags use plain remember
    // and are lost on recreation.
    var amountText by rememberSaveable { mutableStateOf("") }
    var channel by rememberSaveable { mutableStateOf("mobile") }
    var payoutPin by remember { mutableStateOf("") }
    // Holds the deferred submit action from WithdrawForm's onConfirm. A non-null value is what
    // shows the confirmation AlertDialog at the bottom of this function. Setting it back to null
    // closes that dialog.
    var confirmWithdrawal by remember { mutableStateOf<(() -> Unit)?>(null) }
    var confirmSummary by remember { mutableStateOf("") }
    // Either "withdraw" or "send". It is compared as a raw string below, so the FilterChip onClick
    // values and the checks must use the same literals.
    var mode by rememberSaveable { mutableStateOf("withdraw") }
    var showChangePinDialog by remember { mutableStateOf(false) }
    var shopPassword by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    // The receipt replaces the form only when the notice names a withdrawal and reports success or
    // pending. A failure notice, or one without an id, falls through to WalletNoticeCard instead.
    val showReceipt = notice?.let { it.withdrawalId != null && (it.success || it.pending) } == true
    val receiptWithdrawal = if (showReceipt) {
        // This can be null when the withdrawals list does not yet contain the notice's id.
        // WithdrawalReceipt then falls back to the notice's pending flag and reference, and skips
        // the amount line.
        withdrawals.firstOrNull { it.id == notice?.withdrawalId }
    } else null
    val scroll = rememberScrollState()

    // Re-runs whenever the notice's id, pending flag or success flag changes. A successful or
    // pending result clears the typed amount, so the form does not offer the same withdrawal
    // again. Every notice, including a failure, scrolls back to the top where the notice or
    // receipt is drawn.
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
                // The ellipsis stands in for the balance while wallet is null, so the hero card
                // keeps its height during loading.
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
                        // Pending here is the sum of requested and in-progress withdrawals. For
                        // example, 2,000 pending plus 3,000 processing shows 5,000.
                        WalletStat(
                            stringResource(R.string.wallet_pending),
                            formatTzs(w.pendingWithdrawals + w.processingWithdrawals)
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // When there are printed orders, this line shows the same earned figure as the
                    // first stat, together with the order count.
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
                        color = colors.indigoLight,
                        fontSize = 11.sp
                    )
                    // Uses the same 0.009 threshold as above, so earnings awaiting print that
                    // round to zero hide the line.
                    if (w.awaitingPrintEarnings > 0.009) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = stringResource(
                                R.string.wallet_awaiting_print,
                                formatTzs(w.awaitingPrintEarnings)
                            ),
                            color = colors.indigoLight,
                            fontSize = 11.sp
                        )
                    }
                    // The gross-and-commission line appears only when three things hold: the fee
                    // payer is not "student" (compared case-insensitively), the commission is
                    // positive, and gross exceeds the earned figure by more than a cent. toInt()
                    // truncates the percentage, so 12.5 is shown as 12.
                    if (!w.feePayer.equals("student", ignoreCase = true) &&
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
                            color = colors.indigoLight,
                            fontSize = 11.sp
                        )
                    }
                    // The payout account row needs both a network object and a non-blank mobile
                    // money number. If either is missing, nothing is drawn.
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

        // The notice card and the receipt exclude each other, because both check showReceipt. The
        // same notice is never shown twice.
        if (notice != null && !showReceipt) {
            WalletNoticeCard(notice, onDismissNotice)
        }

        // While the receipt is up, the whole withdraw, send or PIN-setup card is hidden. The user
        // gets it back only through onDismissNotice, which is expected to clear the notice.
        if (showReceipt && notice != null) {
            WithdrawalReceipt(notice, receiptWithdrawal, wallet, onDismissNotice)
        } else {
            SectionCard {
                // The error branch applies only when there is no wallet at all. If a wallet is
                // already loaded, a later walletError is not shown here, and the loaded data stays
                // on screen.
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
                        Button(onClick = onLoad) { Text(stringResource(R.string.action_retry)) }
                    }
                } else if (wallet == null) {
                    // Loading state: there is no wallet and no error yet. It is drawn after the
                    // first onLoad until either arrives.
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
                    // PIN setup replaces the forms until the server reports hasPayoutPin.
                    // Withdrawing and sending are not reachable before a PIN exists.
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
                        // Keeps at most six digits and drops everything else. For example, a
                        // pasted "12-34 56 78" becomes "123456".
                        val pinFmt = { s: String -> s.filter { it.isDigit() }.take(6) }
                        OutlinedTextField(
                            value = shopPassword,
                            onValueChange = { shopPassword = it },
                            label = { Text(stringResource(R.string.wallet_shop_password)) },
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
                            label = { Text(stringResource(R.string.wallet_new_pin)) },
                            modifier = Modifier.fillMaxWidth(),
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword,
                                imeAction = ImeAction.Next
                            ),
                            singleLine = true
                        )
                        // The confirm field is marked as an error only after typing starts and
                        // while it differs from the new PIN. An empty confirm field is not
                        // flagged.
                        OutlinedTextField(
                            value = confirmPin,
                            onValueChange = { confirmPin = pinFmt(it) },
                            label = { Text(stringResource(R.string.wallet_confirm_pin)) },
                            modifier = Modifier.fillMaxWidth(),
                            isError = confirmPin.isNotEmpty() && confirmPin != newPin,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword,
                                imeAction = ImeAction.Done
                            ),
                            singleLine = true
                        )
                        // Saving needs a non-blank password, a new PIN of four to six digits and a
                        // matching confirmation, and no request may be in flight. A three-digit
                        // PIN keeps the button disabled even if both fields match.
                        val canSave = !busy &&
                            shopPassword.isNotBlank() &&
                            newPin.length in 4..6 &&
                            confirmPin == newPin
                        // All three fields are cleared right after onSetPin is handed the values,
                        // whatever the result. A failed save needs the values typed again.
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
                        ) { Text(stringResource(R.string.wallet_save_pin)) }
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilterChip(
                                selected = mode == "withdraw",
                                onClick = { mode = "withdraw" },
                                label = { Text(stringResource(R.string.wallet_mode_withdraw)) }
                            )
                            // The send chip exists only when the wallet allows sending. Without
                            // it, the user can never select "send".
                            if (wallet.canSendMoney) {
                                FilterChip(
                                    selected = mode == "send",
                                    onClick = { mode = "send" },
                                    label = { Text(stringResource(R.string.wallet_mode_send)) }
                                )
                            }
                        }

                        // Both conditions are needed. If mode is still "send" from saved state but
                        // the wallet no longer allows sending, the withdraw form is shown instead.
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
                            // Amount, channel and PIN are hoisted here, so they outlive channel
                            // switches inside the form. onConfirm only stores the summary and the
                            // action, and the dialog below decides whether the action runs.
                            WithdrawForm(
                                response = wallet,
                                busy = busy,
                                channel = channel,
                                onChannel = { channel = it },
                                amount = amountText,
                                onAmount = { amountText = it },
                                pin = payoutPin,
                                onPin = { payoutPin = it },
                                accountLookup = accountLookup,
                                verifying = lookupBusy,
                                onVerifyAccount = onVerifyAccount,
                                onSubmit = onWithdraw,
                                onConfirm = { summary, action ->
                                    confirmSummary = summary
                                    confirmWithdrawal = action
                                }
                            )
                        }

                        // Opens ChangePinDialog, which is composed after the Column, outside the
                        // scrolling content.
                        TextButton(
                            onClick = { showChangePinDialog = true },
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
            // The send history is shown under the same canSendMoney flag as the send chip.
            SectionCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = stringResource(R.string.send_history_title),
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    if (wallet.transfers.isEmpty()) {
                        Text(
                            text = stringResource(R.string.send_history_empty),
                            color = colors.muted,
                            fontSize = 13.sp
                        )
                    }
                    // Draws a divider before every transfer except the first, so none sits above
                    // the first row or below the last.
                    wallet.transfers.forEachIndexed { index, transfer: TransferDto ->
                        if (index > 0) CardDivider()
                        TransferRow(transfer)
                    }
                }
            }
        }
        // Withdrawal history needs only a loaded wallet. It is shown even while the receipt or the
        // PIN-setup card is up.
        if (wallet != null) {
            SectionCard { WalletHistorySection(withdrawals, colors) }
        }
        Spacer(Modifier.height(8.dp))
    }

    if (showChangePinDialog) {
        // The dialog closes itself through the first callback. onChangePin receives the shop
        // password, then the current, new and confirmed PIN.
        ChangePinDialog(busy, { showChangePinDialog = false }, onChangePin)
    }

    // The confirm button first clears confirmWithdrawal, which removes the dialog, and then runs
    // the stored submit. Dismissing the dialog or cancelling only clears it, so nothing is
    // submitted.
    confirmWithdrawal?.let { confirm ->
        AlertDialog(
            onDismissRequest = { confirmWithdrawal = null },
            confirmButton = {
                Button(onClick = {
                    confirmWithdrawal = null
                    confirm()
                }) { Text(stringResource(R.string.wallet_withdraw_now)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmWithdrawal = null }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.wallet_confirm_title)) },
            text = {
                Text(stringResource(R.string.wallet_confirm_body, confirmSummary), lineHeight = 20.sp)
            }
        )
    }
}

/**
 * Built-in mobile networks, used when the wallet response carries no mobile payout list or an
 * empty one. The key values are also the cases checked by providerMatches, and the last entry
 * lists no prefixes.
 */
private val DEFAULT_MOBILE = listOf(
    NetworkDto(
        key = "mpesa",
        name = "M-Pesa",
        longName = "M-Pesa (Vodacom)",
        color = "#e60000",
        prefixes = listOf("74", "75", "76", "79"),
        channel = "mobile",
        provider = "Mpesa"
    ),
    NetworkDto(
        key = "tigo",
        name = "Mixx by Yas",
        longName = "Mixx by Yas (Tigo Pesa)",
        color = "#0d2f6b",
        prefixes = listOf("65", "67", "71", "77"),
        channel = "mobile",
        provider = "Tigo"
    ),
    NetworkDto(
        key = "airtel",
        name = "Airtel Money",
        longName = "Airtel Money",
        color = "#e40000",
        prefixes = listOf("68", "69", "78"),
        channel = "mobile",
        provider = "Airtel"
    ),
    NetworkDto(
        key = "halopesa",
        name = "HaloPesa",
        longName = "HaloPesa (Halotel)",
        color = "#f26522",
        prefixes = listOf("61", "62", "63"),
        channel = "mobile",
        provider = "Halopesa"
    ),
    NetworkDto(
        key = "azampesa",
        name = "AzamPesa",
        longName = "AzamPesa",
        color = "#0b8a9e",
        prefixes = emptyList(),
        channel = "mobile",
        provider = "Azampesa"
    )
)

/**
 * Built-in banks, used the same way for the bank channel. They list no prefixes, so number
 * detection never applies to them; detection also runs only on the mobile channel.
 */
private val DEFAULT_BANKS = listOf(
    NetworkDto(
        key = "nmb",
        name = "NMB",
        longName = "NMB Bank",
        color = "#f58220",
        prefixes = emptyList(),
        channel = "bank",
        provider = "NMB"
    ),
    NetworkDto(
        key = "crdb",
        name = "CRDB",
        longName = "CRDB Bank",
        color = "#0b6b3a",
        prefixes = emptyList(),
        channel = "bank",
        provider = "CRDB"
    )
)

// The withdrawal form of the wallet screen: the channel chips, the network and
// account fields, the amount presets, the account check and the submit button.

// ───────────────────────── Withdraw ─────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WithdrawForm(
    response: WalletResponse,
    busy: Boolean,
    channel: String,
    onChannel: (String) -> Unit,
    amount: String,
    onAmount: (String) -> Unit,
    pin: String,
    onPin: (String) -> Unit,
    accountLookup: AccountLookupResponse?,
    verifying: Boolean,
    onVerifyAccount: (String, String, String) -> Unit,
    onSubmit: (Double, String, String, String, String) -> Unit,
    onConfirm: (String, () -> Unit) -> Unit,
) {
    // The channel, amount and PIN arrive as hoisted state. The chosen provider key and the typed
    // account number live here and are rebuilt whenever channel or response changes. Submission
    // never calls onSubmit directly: it goes through onConfirm, so the caller's dialog runs it.
    val palette = MopTheme.colors
    val available = response.availableBalance
    // Non-numeric or empty text counts as 0.0. That is below MIN_WITHDRAWAL, so an empty field
    // keeps submit disabled without showing an error.
    val parsedAmount = amount.toDoubleOrNull() ?: 0.0

    // Lipa has no provider list; the others fall back to the built-in lists when the wallet sends none.
    val networks = when (channel) {
        "lipa" -> emptyList()
        "mobile" -> response.payoutNetworks?.mobile?.takeIf { it.isNotEmpty() } ?: DEFAULT_MOBILE
        else -> response.payoutNetworks?.bank?.takeIf { it.isNotEmpty() } ?: DEFAULT_BANKS
    }

    // Local state resets per channel so a mobile→bank switch doesn't inherit stale selections.
    var providerKey by remember(channel, response) {
        // Initial provider on mobile, in order: the wallet's saved network object, then a network
        // matching the saved network name, then one whose prefixes match the saved number. A bank
        // is matched by the saved bank name. Lipa has no networks, so it always starts as "".
        mutableStateOf(
            when (channel) {
                "mobile" -> response.network?.key
                    ?: networks
                        .firstOrNull { providerMatches(response.mobileMoneyNetwork.orEmpty(), it) }
                        ?.key
                    ?: networks
                        .firstOrNull { it.matchesPhone(response.mobileMoneyNumber.orEmpty()) }
                        ?.key
                else -> networks
                    .firstOrNull { providerMatches(response.bankName.orEmpty(), it) }
                    ?.key
            } ?: "",
        )
    }
    // Pre-fills the saved mobile number or bank account. Lipa always starts empty, because no lipa
    // number is saved in the response fields used here.
    var phone by remember(channel, response) {
        mutableStateOf(
            when (channel) {
                "mobile" -> response.mobileMoneyNumber.orEmpty()
                "lipa" -> ""
                else -> response.bankAccount.orEmpty()
            },
        )
    }

    // Null when the key is "" or names no tile in the current list. Submit then stays disabled
    // except on lipa.
    val selectedNetwork = networks.firstOrNull { it.key == providerKey }
    // Prefix detection runs only for mobile. Bank and lipa never report a detected network.
    val detectedNetwork = if (channel == "mobile") {
        networks.firstOrNull { it.matchesPhone(phone) }
    } else {
        null
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            stringResource(R.string.wallet_withdraw_title),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        // The lock notice is only informational. Submit is also disabled further down while
        // payoutPinLocked is true.
        if (response.payoutPinLocked) {
            InlineNotice(
                stringResource(R.string.wallet_pin_locked),
                palette.warning,
                palette.warningContainer,
                Icons.Default.ErrorOutline,
            )
        }
        // Channel chips — mobile / bank / lipa. Switching channel resets network +
        // phone via the `remember(channel, response)` blocks above.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // onChannel only raises the new value. The reset of provider and number comes from the
            // remember keys once the parent recomposes with it.
            FilterChip(
                selected = channel == "mobile",
                onClick = { onChannel("mobile") },
                label = { Text(stringResource(R.string.wallet_channel_mobile)) },
            )
            FilterChip(
                selected = channel == "bank",
                onClick = { onChannel("bank") },
                label = { Text(stringResource(R.string.wallet_channel_bank)) },
            )
            FilterChip(
                selected = channel == "lipa",
                onClick = { onChannel("lipa") },
                label = { Text(stringResource(R.string.wallet_lipa_namba)) },
            )
        }

        // Network / provider picker
        if (channel != "lipa") {
            Text(
                stringResource(
                    if (channel == "mobile") R.string.wallet_choose_network else R.string.wallet_choose_bank,
                ),
                color = palette.mutedStrong,
                fontSize = 12.sp,
            )
        }
        // Lays tiles out three per row. For example, five mobile networks give one row of three
        // and one row of two.
        networks.chunked(3).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { network ->
                    NetworkTile(
                        network,
                        network.key == providerKey,
                        Modifier.weight(1f),
                    ) { providerKey = network.key }
                }
                // Pads a short row with weighted spacers, so every tile keeps a third of the
                // width. A row of two gets one spacer.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        // Amount: digits only, at most 9 characters.
        val amountError = when {
            // An empty field shows no error. Otherwise the minimum is checked before the balance.
            // For example, with 8,000 available, "500" shows the minimum message and "9000" shows
            // the available-only message.
            amount.isEmpty() -> null
            parsedAmount < MIN_WITHDRAWAL -> stringResource(R.string.wallet_min_amount)
            parsedAmount > available ->
                stringResource(R.string.wallet_only_available, formatTzs(available))
            else -> null
        }
        // Nine digits cap the amount at 999,999,999. Decimal points are removed too, so only whole
        // amounts can be typed.
        OutlinedTextField(
            value = amount,
            onValueChange = { raw ->
                val cleaned = raw.filter(Char::isDigit).take(9)
                onAmount(cleaned)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Amount (Kiasi)") },
            supportingText = {
                Text(
                    amountError
                        ?: stringResource(R.string.wallet_amount_hint, formatTzs(available)),
                )
            },
            isError = amountError != null,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next,
            ),
            singleLine = true,
        )
        // Presets need at least 1,000 available. The fixed chips are kept only when they do not
        // exceed the balance. For example, with 12,000 available, the 5,000 and 10,000 chips are
        // shown and the 20,000 chip is not.
        if (available >= 1000.0) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(5000.0, 10000.0, 20000.0)
                    .filter { it <= available }
                    .forEach { preset ->
                        FilterChip(
                            selected = parsedAmount == preset,
                            onClick = { onAmount(preset.toLong().toString()) },
                            label = {
                                Text(formatTzs(preset).removePrefix("TZS "))
                            },
                        )
                    }
                // The "all" chip writes the balance as a whole number through toLong, which drops
                // any fraction, so it matches the digits-only amount field.
                FilterChip(
                    selected = parsedAmount == available && amount.isNotEmpty(),
                    onClick = { onAmount(available.toLong().toString()) },
                    label = {
                        Text(
                            stringResource(
                                R.string.wallet_all_preset,
                                formatTzs(available).removePrefix("TZS "),
                            ),
                        )
                    },
                )
            }
        }

        // Phone / account number with the selected provider's logo and a note when a
        // known network is detected from the number's prefix.
        OutlinedTextField(
            value = phone,
            onValueChange = { raw ->
                phone = raw
                if (channel == "mobile") {
                    // While typing a mobile number, the first network whose prefixes match takes
                    // over the selection. If nothing matches, the current tile stays chosen.
                    val detected = networks.firstOrNull { it.matchesPhone(raw) }
                    if (detected != null && detected.key != selectedNetwork?.key) {
                        providerKey = detected.key
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(
                    stringResource(
                        when (channel) {
                            "mobile" -> R.string.wallet_phone_number
                            "lipa" -> R.string.wallet_lipa_number
                            else -> R.string.wallet_account_number
                        },
                    )
                )
            },
            leadingIcon = selectedNetwork?.let {
                {
                    // The leading logo follows the selected tile, not the detected network, so it
                    // changes only once providerKey has changed.
                    NetworkMark(it, size = 24)
                }
            },
            supportingText = when {
                // The warning applies when the number's prefix points to a different network than
                // the chosen tile, and that tile lists prefixes of its own. This happens, for
                // example, when a tile is tapped after a number was typed. A tile without prefixes
                // never triggers the warning.
                detectedNetwork != null && selectedNetwork != null && detectedNetwork.key != selectedNetwork.key &&
                    selectedNetwork.prefixes.isNotEmpty() -> {
                    {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                "We detected ${detectedNetwork.name} from this number. Switching provider…",
                                color = palette.warning,
                            )
                        }
                    }
                }
                // When detection agrees with the selection, or no tile is selected, the supporting
                // text simply names the detected network.
                detectedNetwork != null -> {
                    {
                        Text(
                            stringResource(R.string.wallet_network_detected, detectedNetwork.name),
                            color = palette.success,
                        )
                    }
                }
                else -> null
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = if (channel == "mobile") KeyboardType.Phone else KeyboardType.Number,
                imeAction = ImeAction.Next,
            ),
            singleLine = true,
        )

        // Account name check — lookups only run once the input is a complete number
        // so they don't fire on every keystroke.
        val normalized = phone.filter(Char::isDigit)
        // Mobile uses isCompletePhone. It keeps digits, then drops a leading 255 and then a
        // leading 0, and needs nine digits left. For example, "+255 612 345 678" and "0612345678"
        // both reduce to "612345678". Lipa accepts 4 to 10 digits and bank accounts 8 to 18.
        val isComplete = when (channel) {
            "mobile" -> normalized.isCompletePhone()
            "lipa" -> normalized.length in 4..10
            else -> normalized.length in 8..18
        }
        // The lookup result is used only when it matches the currently typed number.
        val currentLookup = if (accountLookup != null && isComplete) {
            // Comparing only the last nine digits lets a lookup stored with a country code match a
            // number typed with a leading 0, and the other way round.
            val lookupDigits = accountLookup.accountNumber?.filter(Char::isDigit)?.takeLast(9)
            if (lookupDigits == normalized.takeLast(9)) accountLookup else null
        } else {
            null
        }

        // Debounce lookups: 450ms for mobile numbers, 900ms otherwise.
        LaunchedEffect(channel, providerKey, normalized) {
            // No lookup runs for an incomplete number, or when a mobile or bank number has no
            // selected network. Lipa needs no network.
            if (!isComplete || (selectedNetwork == null && channel != "lipa")) return@LaunchedEffect
            delay(if (channel == "mobile") 450 else 900)
            // Lipa looks up with the fixed provider "P2M". The other channels send the selected
            // network's provider string.
            val provider = when (channel) {
                "lipa" -> "P2M"
                else -> selectedNetwork?.provider
            }
            // The raw phone text is sent, not the digits-only form. When the result comes back, it
            // is matched against the typed number through the nine-digit comparison above.
            onVerifyAccount(channel, provider.orEmpty(), phone)
        }

        // A complete number counts as "checking" while a lookup is running, and also while no
        // matching result has arrived. For example, right after a complete number is typed and
        // before the delay ends, the spinner shows and submit stays disabled.
        val checking = isComplete && (verifying || currentLookup == null)
        // On lipa, the format hint replaces every lookup message until the number reaches four
        // digits.
        if (channel == "lipa" && !isComplete) {
            Text(
                stringResource(R.string.wallet_lipa_hint),
                color = palette.warning,
                fontSize = 12.sp,
            )
        } else if (checking) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Text(
                    stringResource(R.string.wallet_checking_number),
                    color = palette.mutedStrong,
                    fontSize = 12.sp,
                )
            }
        } else if (currentLookup != null && currentLookup.verified && !currentLookup.name.isNullOrBlank()) {
            // A verified result with a non-blank name shows the holder. The registered number from
            // the lookup is preferred, and the typed text is used if it is null.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = palette.successContainer,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(Icons.Default.CheckCircle, null, tint = palette.success)
                    Column(Modifier.fillMaxWidth()) {
                        Text("Verified account", color = palette.success, fontWeight = FontWeight.SemiBold)
                        Text(currentLookup.name, color = palette.onSurface, fontWeight = FontWeight.SemiBold)
                        Text(
                            "${currentLookup.provider} ${currentLookup.registeredNumber ?: phone}",
                            color = palette.mutedStrong,
                            fontSize = 12.sp,
                        )
                        if (channel != "lipa") {
                            Text(
                                "Check the name matches your account. If it's not yours, double-check the number.",
                                color = palette.mutedStrong,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        } else if (currentLookup != null && currentLookup.lookupAvailable) {
            // The service could look up the number but did not verify it. The server message is
            // shown if present, and the notVerified flag below blocks submit.
            InlineNotice(
                currentLookup.message ?: stringResource(R.string.wallet_not_verified),
                palette.warning,
                palette.warningContainer,
                Icons.Default.ErrorOutline,
            )
        } else if (currentLookup != null) {
            // The lookup came back but the service cannot confirm names. Submit is still allowed
            // in this case.
            Text(
                stringResource(R.string.wallet_name_unavailable),
                color = palette.mutedStrong,
                fontSize = 12.sp,
            )
        } else if (response.paymentAccountName?.isNotBlank() == true && phone.isNotBlank() && !isComplete) {
            // Before a number is complete, the saved account name is shown as a hint for the typed
            // value.
            Text(
                stringResource(R.string.wallet_last_saved_name, response.paymentAccountName.orEmpty()),
                color = palette.mutedStrong,
                fontSize = 12.sp,
            )
        }
        // Submit is blocked only when verification was possible and failed. An unavailable lookup
        // does not block it.
        val notVerified = currentLookup != null && !currentLookup.verified && currentLookup.lookupAvailable

        // The payout PIN is hoisted to WalletScreen. Like the other PIN fields, it keeps at most
        // six digits.
        OutlinedTextField(
            value = pin,
            onValueChange = { raw -> onPin(raw.filter(Char::isDigit).take(6)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Payout PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
        )

        // Resolves the same channel label as the chips, for the confirmation summary.
        val channelLabel = stringResource(
            when (channel) {
                "mobile" -> R.string.wallet_channel_mobile
                "lipa" -> R.string.wallet_lipa_namba
                else -> R.string.wallet_channel_bank
            },
        )
        val summary = stringResource(R.string.wallet_summary)
        // The wallet_summary template gets three arguments, in order: the formatted amount, the
        // channel label and the typed number. The closure captures this composition's values, so
        // the submitted data is what was on screen when the button was pressed.
        Button(
            onClick = {
                onConfirm(summary.format(formatTzs(parsedAmount), channelLabel, phone)) {
                    // The provider is empty on lipa, because that channel has no networks.
                    onSubmit(parsedAmount, channel, selectedNetwork?.provider.orEmpty(), phone, pin)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = !busy &&
                !response.payoutPinLocked &&
                amountError == null &&
                parsedAmount >= MIN_WITHDRAWAL &&
                pin.length in 4..6 &&
                (selectedNetwork != null || channel == "lipa") &&
                isComplete &&
                !checking &&
                !notVerified,
            shape = RoundedCornerShape(12.dp),
        ) {
            // While busy, the button shows a spinner and the sending text. It is also disabled,
            // because busy is part of the enabled check.
            if (busy) {
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.wallet_sending))
            } else {
                Text(
                    stringResource(R.string.wallet_withdraw_now),
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Text(
            stringResource(R.string.wallet_footnote),
            color = palette.mutedStrong,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}

// The withdraw form's state helpers and confirmation builders, plus the network tile.

private fun readNetworkKey(state: MutableState<String>): String = state.value

private fun readAccount(state: MutableState<String>): String = state.value

private fun setNetworkKey(state: MutableState<String>, value: String) { state.value = value }

private fun setAccount(state: MutableState<String>, value: String) { state.value = value }

// Feeds a picked amount back into the amount field as a whole number.
private fun applyQuickAmount(onAmountChange: (String) -> Unit, amount: Double) {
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
        val match = networks.firstOrNull { it.matchesPhone(typed) }
        if (match != null) {
            if (current?.prefixes?.isEmpty() != true) {
                setNetworkKey(networkKeyState, match.key)
            }
        }
    }
}

// Builds the confirmation message and hands it, with the submit action, to the dialog.
internal fun confirmWithdraw(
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
    // Lipa always uses "P2M". Other methods take the network's provider, which is null when no
    // network is given.
    val provider = if (method == "lipa") "P2M" else network?.provider
    // A blank account is passed as null to submit and as "" into the message.
    val account = readAccount(accountState).takeIf { !it.isBlank() }
    // A name is shown only from a verified lookup. Otherwise the saved account name is used if it
    // is not blank, and with neither, no suffix is added.
    val holder = lookup?.takeIf { it.verified }?.name
        ?: wallet.paymentAccountName?.takeIf { !it.isBlank() }
    // The template is filled in order with the formatted amount, the network name (or fallbackName
    // when there is no network) and the account.
    val message = String.format(template, formatTzs(amount), network?.name ?: fallbackName, account ?: "")
    val suffix = holder?.let { " ($it)" } ?: ""
    // The action given to showConfirm submits first and then clears the amount through setAmount,
    // so the field is emptied only when the user confirms.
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
    // Any unparsable colour string falls back to Indigo through parseHex, so a bad value from the
    // server cannot break the tile.
    val accent = parseHex(dto.color)
    val colors = MopTheme.colors
    val borderClr = if (selected) accent else MaterialTheme.colorScheme.outlineVariant
    val bgClr = if (selected) accent.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surface

    // The border is drawn before the background and both use the same 14dp shape, so the tinted
    // fill stays inside the rounded outline. The padding comes after clickable, so the whole tile
    // responds to touch.
    Column(
        modifier = modifier
            .border(BorderStroke(if (selected) 2.dp else 1.dp, borderClr), RoundedCornerShape(14.dp))
            .background(bgClr, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NetworkMark(dto, size = 36)
        Spacer(Modifier.height(6.dp))
        // The name is limited to two centred lines at 11sp, so long names wrap inside a third of
        // the row.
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

@Composable
internal fun WithdrawalRow(dto: WithdrawalDto) {
    // The network logo appears only when the withdrawal carries a network object, so rows without
    // one start directly with the amount.
    val colors = MopTheme.colors
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        dto.network?.let {
            NetworkMark(it, size = 32)
            Spacer(Modifier.width(10.dp))
        }

        Column(Modifier.weight(1f)) {
            Text(formatTzs(dto.amount), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            // The network name wins over the provider string, and null parts are dropped before
            // joining. If both the name and the account are missing, the joined text is empty and
            // the channel is shown instead.
            val received = listOfNotNull(dto.network?.name ?: dto.provider, dto.accountNumber).joinToString(" · ")
            Text(received.ifBlank { dto.channel }, color = colors.mutedStrong, fontSize = 11.sp)
            dto.accountName?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = colors.mutedStrong, fontSize = 11.sp)
            }
            // Joins the server time with a non-blank payment reference. If there is no reference,
            // only the time is shown.
            Text(listOfNotNull(formatServerTime(dto.requestedAt), dto.paymentReference?.takeIf { it.isNotBlank() })
                .joinToString(" · "), color = colors.muted, fontSize = 10.sp)
            // The server message is shown only for withdrawals in "processing" status. Messages on
            // paid or pending rows are not displayed.
            if (!dto.message.isNullOrBlank() && dto.status == "processing") {
                Spacer(Modifier.height(2.dp))
                Text(dto.message, color = colors.info, fontSize = 11.sp, lineHeight = 15.sp)
            }
        }

        Spacer(Modifier.width(8.dp))
        // Unpacks the background colour, the content colour and the label resource from
        // statusStyle.
        val (bg, contentColor, label) = statusStyle(dto.status)
        StatusPill(stringResource(label), contentColor, bg)
    }
}

// Maps a withdrawal status to its container colour, content colour and label.
@Composable
private fun statusStyle(status: String): Triple<Color, Color, Int> = with(MopTheme.colors) {
    // Only "paid" and "processing" have their own styles. Any other status, including one this
    // code does not know, gets the warning colours and the pending label.
    when (status) {
        "paid" -> Triple(successContainer, success, R.string.status_paid)
        "processing" -> Triple(infoContainer, info, R.string.status_processing)
        else -> Triple(warningContainer, warning, R.string.status_pending)
    }
}

@Composable
private fun WithdrawalReceipt(
    notice: ShopViewModel.WalletNotice,
    dto: WithdrawalDto?,
    response: WalletResponse?,
    onDone: () -> Unit,
) {
    val colors = MopTheme.colors
    // A status from the withdrawal record wins. Without a record, a pending notice is treated as
    // "processing", and any other notice, which must be a success to reach here, as "paid".
    val status = dto?.status ?: if (notice.pending) "processing" else "paid"
    val isPaid = status == "paid"

    val accent = if (isPaid) colors.success else colors.info
    val accentBg = if (isPaid) colors.successContainer else colors.infoContainer

    val network = dto?.network
    // The network name (or provider) and the account are joined with a space. The "to" line and
    // the account name below are skipped when both are missing.
    val networkLabel = listOfNotNull(network?.name ?: dto?.provider, dto?.accountNumber)
        .joinToString(" ")
    // A non-blank reference from the record is preferred, with the notice's reference as fallback.
    // When both are null, the reference line is hidden.
    val reference = dto?.paymentReference?.takeIf { it.isNotBlank() } ?: notice.reference

    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.35f)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(accentBg, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A paid receipt shows a check mark, and anything else an indeterminate spinner,
                // so the icon matches the title and body chosen below.
                if (isPaid) {
                    Icon(
                        Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = accent,
                        modifier = Modifier.size(36.dp),
                    )
                } else {
                    CircularProgressIndicator(
                        color = accent,
                        strokeWidth = 3.dp,
                        modifier = Modifier.size(32.dp),
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Text(
                if (isPaid) stringResource(R.string.wallet_receipt_paid_title)
                else stringResource(R.string.wallet_receipt_processing_title),
                color = accent,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(6.dp))
            // The large amount needs the withdrawal record. A notice whose id is not in the list
            // yet shows a receipt without an amount.
            if (dto != null) {
                Text(formatTzs(dto.amount), fontWeight = FontWeight.ExtraBold, fontSize = 30.sp)
            }
            if (networkLabel.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (network != null) {
                        NetworkMark(network, size = 24)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        stringResource(R.string.wallet_receipt_to, networkLabel),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                dto?.accountName?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = colors.mutedStrong, fontSize = 13.sp)
                }
            }
            if (reference != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.wallet_receipt_reference, reference),
                    color = colors.muted,
                    fontSize = 12.sp,
                )
            }

            Spacer(Modifier.height(14.dp))
            Text(
                if (isPaid) {
                    // The balance uses the current wallet response and shows 0.0 if it is null.
                    stringResource(
                        R.string.wallet_receipt_balance,
                        formatTzs(response?.availableBalance ?: 0.0),
                    )
                } else {
                    stringResource(R.string.wallet_receipt_processing_body)
                },
                color = colors.mutedStrong,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center,
            )

            if (isPaid && response != null) {
                Spacer(Modifier.height(12.dp))
                // SMS confirmation takes precedence over e-mail
                val notifyLine = when {
                    // SMS is chosen first and needs both the notifySms flag and a non-blank phone.
                    // Otherwise a non-blank e-mail is used, and with neither, no delivery line is
                    // drawn.
                    response.notifySms && !response.notifyPhone.isNullOrBlank() ->
                        Icons.Default.Sms to stringResource(
                            R.string.wallet_receipt_sms_sent, response.notifyPhone,
                        )
                    !response.notifyEmail.isNullOrBlank() ->
                        Icons.Default.MarkEmailRead to stringResource(
                            R.string.wallet_receipt_email_sent, response.notifyEmail,
                        )
                    else -> null
                }
                if (notifyLine != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colors.subtle, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            notifyLine.first,
                            contentDescription = null,
                            tint = colors.success,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            notifyLine.second,
                            color = colors.mutedStrong,
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onDone,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
            ) {
                // Both labels use onDone. The text differs, but the action is the same: dismissing
                // the notice.
                val cta = if (isPaid) stringResource(R.string.wallet_receipt_done)
                else stringResource(R.string.wallet_receipt_check_later)
                Text(cta, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Parse `#RRGGBB` or `#AARRGGBB` → Color. Fails soft to indigo. */
internal fun parseHex(hex: String): Color = runCatching {
    // Whitespace and one leading "#" are stripped, and the rest is parsed as base-16. A string
    // like "#zz" throws inside runCatching and yields Indigo.
    val clean = hex.trim().removePrefix("#")
    val v = clean.toLong(16)
    // Six hex digits carry no alpha, so 0xFF000000 is OR-ed in to make the colour opaque. For
    // example, "336699" becomes 0xFF336699. An eight-digit value already holds its alpha and is
    // used as it is.
    if (clean.length == 6) Color((v or 0xFF000000L).toInt()) else Color(v.toInt())
}.getOrElse { Indigo }

/** A mobile number is complete at 9 digits after the 255 country code or the leading 0. */
private fun String.isCompletePhone(): Boolean =
    filter(Char::isDigit).removePrefix("255").removePrefix("0").length == 9

/** Tolerant matching of a saved provider string vs. a network's name/key/long-name. */
private fun providerMatches(saved: String, network: NetworkDto): Boolean {
    // Lowercasing and removing spaces and hyphens lets "Foo-Bar Pay" and "foobarpay" compare
    // equal.
    val normalized = saved.lowercase().replace(" ", "").replace("-", "")
    // A blank saved value never matches, so with no saved name the mobile default falls through to
    // matching by phone.
    if (normalized.isEmpty()) return false
    val candidates = listOf(network.key, network.name, network.longName, network.provider)
        .map { it.lowercase().replace(" ", "").replace("-", "") }
        .filter { it.isNotEmpty() }
    // Equality or containment in either direction counts as a match. For example, a saved
    // "foobarpaymobile" matches a network whose key is "foobarpay".
    if (candidates.any { it == normalized || normalized.contains(it) || it.contains(normalized) }) return true
    // A last fallback matches fixed substrings per built-in key. Networks whose keys are not
    // listed here can match only through the candidate comparison above.
    return when (network.key) {
        "mpesa" -> normalized.contains("vodacom") || normalized.contains("mpesa")
        "tigo" -> normalized.contains("tigo") || normalized.contains("yas") || normalized.contains("mixx")
        "airtel" -> normalized.contains("airtel")
        "halopesa" -> normalized.contains("halo")
        "azampesa" -> normalized.contains("azam")
        else -> false
    }
}

@Composable
private fun WalletNoticeCard(notice: ShopViewModel.WalletNotice, onDismiss: () -> Unit) {
    val palette = MopTheme.colors
    // Pending is checked before success, so a notice flagged as both takes the info colours and,
    // further down, the spinner.
    val bg = when {
        notice.pending -> palette.infoContainer
        notice.success -> palette.successContainer
        else -> palette.warningContainer
    }
    val accent = when {
        notice.pending -> palette.info
        notice.success -> palette.success
        else -> palette.warning
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(14.dp))
            .padding(start = 14.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (notice.pending) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = accent,
            )
        } else {
            Icon(
                imageVector = if (notice.success) Icons.Default.CheckCircle else Icons.Default.ErrorOutline,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(20.dp),
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f).padding(top = 1.dp)) {
            Text(
                notice.title,
                color = accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                notice.message,
                color = accent,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        // Dismissing only calls onDismiss. Whether the notice actually goes away depends on the
        // caller clearing it.
        IconButton(onClick = onDismiss) {
            Icon(
                Icons.Default.Close,
                contentDescription = stringResource(R.string.action_dismiss),
                tint = accent,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/** One figure of the balance card, its label above it. */
@Composable
private fun WalletStat(label: String, value: String) {
    val colors = MopTheme.colors
    Column {
        Text(label, color = colors.onHeroMuted, fontSize = 11.sp)
        Text(value, color = colors.onHero, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** One transfer: the other side, direction, time and reference, and the signed amount. */
@Composable
private fun TransferRow(transfer: TransferDto) {
    val colors = MopTheme.colors
    // Only the exact value "in" counts as incoming. Any other direction is shown as outgoing, with
    // a minus sign and the muted colour.
    val incoming = transfer.direction == "in"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(transfer.counterparty, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            val direction = stringResource(if (incoming) R.string.send_in else R.string.send_out)
            // The direction is always present. A blank formatted time and a blank or null
            // reference are dropped before joining.
            Text(listOfNotNull(direction, formatServerTime(transfer.createdAt).takeIf { it.isNotBlank() },
                transfer.reference?.takeIf { it.isNotBlank() }).joinToString(" · "), color = colors.muted, fontSize = 11.sp)
        }
        Spacer(Modifier.width(8.dp))
        // The sign is prepended to the formatted amount. Outgoing amounts use the typographic
        // minus character, not a hyphen.
        Text(
            (if (incoming) "+" else "−") + formatTzs(transfer.amount),
            color = if (incoming) colors.success else colors.mutedStrong,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
        )
    }
}

/**
 * Sends money to a phone: a complete number is looked up, the found recipient opens the amount
 * and PIN, and the send itself waits for a confirmation. A receipt replaces the form until a new
 * transfer is started.
 */
@Composable
private fun SendMoneyForm(
    wallet: WalletResponse,
    busy: Boolean,
    send: SendUi,
    onLookupRecipient: (String) -> Unit,
    onClearRecipient: () -> Unit,
    onSendMoney: (String, Double, String) -> Unit,
    onClearSend: () -> Unit,
) {
    val palette = MopTheme.colors
    // All fields use plain remember. Switching the mode chip to withdraw removes this form from
    // composition, and coming back starts with empty fields.
    val phone = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf(false) }
    var amountText by remember { mutableStateOf("") }
    // Unparsable or empty text counts as 0.0, which keeps the confirm button disabled.
    val amount = amountText.toDoubleOrNull() ?: 0.0
    // A receipt in the send state takes over the whole form, through the early return below.
    val receipt = send.receipt
    // The recipient counts only for the number now in the field.
    val found = (send.recipient as? ShopViewModel.RecipientState.Found)?.takeIf { it.phone == phone.value }

    // Every edit drops the last recipient; a complete number is looked up as typed.
    LaunchedEffect(phone.value) {
        // Each change of the field text re-runs this effect, with no delay. A complete number asks
        // for a lookup, and any other text clears the recipient.
        if (phone.value.isCompletePhone()) onLookupRecipient(phone.value) else onClearRecipient()
    }

    // The receipt view replaces the entire form. Because of the return at its end, the
    // confirmation dialog below is not composed either.
    if (receipt != null) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(Icons.Default.CheckCircle, null, tint = palette.success, modifier = Modifier.size(36.dp))
            Text(stringResource(R.string.send_done_title), color = palette.success, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
            Text(formatTzs(receipt.amount), fontWeight = FontWeight.ExtraBold, fontSize = 26.sp)
            // A blank recipient name is dropped, so only the phone is shown when no name is known.
            val to = listOfNotNull(receipt.recipientName.takeIf { it.isNotBlank() }, receipt.recipientPhone).joinToString(" · ")
            Text(stringResource(R.string.send_done_to, to), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            receipt.reference?.let { Text(stringResource(R.string.wallet_receipt_reference, it), color = palette.muted, fontSize = 12.sp) }
            Text(stringResource(R.string.send_done_balance, formatTzs(receipt.balance)), color = palette.mutedStrong, fontSize = 13.sp)
            // Starting a new transfer clears the number and the amount locally and calls
            // onClearSend. Clearing the number also triggers the lookup effect, which clears the
            // recipient.
            Button(
                onClick = { phone.value = ""; amountText = ""; onClearSend() },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(12.dp),
            ) { Text(stringResource(R.string.send_done_new), fontWeight = FontWeight.Bold) }
        }
        // The early return ends the composable here, so nothing below is drawn while a receipt
        // exists.
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.send_title), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.send_hint), color = palette.mutedStrong, fontSize = 12.sp, lineHeight = 17.sp)
        // The send error from the caller is shown above the number field, whichever recipient
        // state is current.
        send.error?.let { InlineNotice(it, palette.danger, palette.dangerContainer, Icons.Default.ErrorOutline) }
        OutlinedTextField(
            value = phone.value,
            onValueChange = { phone.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.send_phone)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
            singleLine = true,
        )
        // Checking and NotFound are shown whatever number the state belongs to. The success card
        // needs found, which also requires the state's phone to equal the current text.
        when (val recipient = send.recipient) {
            is ShopViewModel.RecipientState.Checking -> Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Text(stringResource(R.string.send_checking), color = palette.mutedStrong, fontSize = 12.sp)
            }
            is ShopViewModel.RecipientState.NotFound ->
                InlineNotice(recipient.message, palette.warning, palette.warningContainer, Icons.Default.ErrorOutline)
            else -> if (found != null) {
                // Shows the verified name and, if the server supplied one, the masked number.
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = palette.successContainer) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                        Text(stringResource(R.string.send_recipient_name), color = palette.success, fontSize = 12.sp)
                        Text(found.name, color = palette.success, fontWeight = FontWeight.SemiBold)
                        found.masked?.let { Text(it, color = palette.mutedStrong, fontSize = 12.sp) }
                    }
                }
            }
        }
        // The amount, the PIN and the button exist only while a recipient matches the typed
        // number. Changing the number hides them until a new lookup succeeds.
        if (found != null) {
            // This field checks only the minimum. Like the withdraw amount, digits are capped at
            // nine.
            val amountError = if (amountText.isNotEmpty() && amount < MIN_WITHDRAWAL) stringResource(R.string.send_min) else null
            OutlinedTextField(
                value = amountText,
                onValueChange = { raw -> amountText = raw.filter(Char::isDigit).take(9) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.send_amount)) },
                supportingText = { Text(amountError ?: stringResource(R.string.send_amount_hint)) },
                isError = amountError != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                singleLine = true,
            )
            OutlinedTextField(
                value = pin.value,
                onValueChange = { raw -> pin.value = raw.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.send_pin)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                singleLine = true,
            )
            // The button only opens the confirmation. The send itself is started from the dialog's
            // confirm button.
            Button(
                onClick = { confirm.value = true },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !busy && amount >= MIN_WITHDRAWAL && pin.value.length in 4..6,
                shape = RoundedCornerShape(12.dp),
            ) {
                if (busy) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.send_sending))
                } else {
                    Text(stringResource(R.string.wallet_confirm_send), fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // The dialog also needs found. If the number changes while the dialog is open, found becomes
    // null and the dialog disappears without sending.
    if (confirm.value && found != null) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = { SendMoneyFormSendButton(onSendMoney, amount, confirm, phone, pin) },
            dismissButton = {
                TextButton(onClick = { confirm.value = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.send_confirm_title)) },
            text = { Text(stringResource(R.string.send_confirm_body, formatTzs(amount), found.name), lineHeight = 20.sp) },
        )
    }
}

/** Changes the payout PIN: the current PIN or the shop password, then the new PIN twice. */
@Composable
private fun ChangePinDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, String, String, String) -> Unit,
) {
    // The dialog is composed only while WalletScreen's showChangePinDialog is true. Each opening
    // therefore starts with four empty fields.
    val password = remember { mutableStateOf("") }
    val current = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // The confirm button is built by ChangePinConfirmButton, which receives both callbacks, the
    // busy flag and all four field states.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ChangePinConfirmButton(onSubmit, onDismiss, busy, password, current, newPin, confirm) },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.wallet_pin_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.wallet_pin_dialog_body), fontSize = 13.sp, lineHeight = 18.sp)
                // The fields appear as current PIN, password, new PIN and confirmation. Each pair
                // holds the state and its label resource.
                listOf(
                    current to R.string.wallet_pin_current,
                    password to R.string.wallet_pin_or_password,
                    newPin to R.string.wallet_new_pin,
                    confirm to R.string.wallet_confirm_pin,
                ).forEach { (field, label) ->
                    // The password is kept as typed; the PINs keep at most 6 digits.
                    val isPin = field !== password
                    // One field template serves all four entries. The password field gets the text
                    // password keyboard, and the three PIN fields get the numeric password
                    // keyboard.
                    OutlinedTextField(
                        value = field.value,
                        onValueChange = { field.value = if (isPin) it.filter(Char::isDigit).take(6) else it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(label)) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (isPin) KeyboardType.NumberPassword else KeyboardType.Password,
                        ),
                        singleLine = true,
                    )
                }
            }
        },
    )
}
