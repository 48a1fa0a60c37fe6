package com.elnetia.mopshop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.elnetia.mopshop.data.WalletResponse
import kotlinx.coroutines.delay

// The withdrawal form of the wallet screen: the channel chips, the network and
// account fields, the amount presets, the account check and the submit button.
//
// Members used here, declared elsewhere in this file:
//   private val DEFAULT_MOBILE: List<NetworkDto>
//   private val DEFAULT_BANKS: List<NetworkDto>
//   private fun NetworkTile(dto: NetworkDto, selected: Boolean, modifier: Modifier, onClick: () -> Unit)
//   private fun providerMatches(saved: String, network: NetworkDto): Boolean
//   private fun String.isCompletePhone(): Boolean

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
    onVerifyAccount: (String, String?, String?) -> Unit,
    onSubmit: (Double, String, String, String?, String?) -> Unit,
    onConfirm: (String, () -> Unit) -> Unit,
) {
    val palette = MopTheme.colors
    val available = response.availableBalance
    // Empty input parses as 0.0, which fails the 1000 minimum.
    val parsedAmount = amount.toDoubleOrNull() ?: 0.0

    // Lipa has no provider list; the others fall back to the built-in lists when the wallet sends none.
    val networks = when (channel) {
        "lipa" -> emptyList()
        "mobile" -> response.payoutNetworks?.mobile?.takeIf { it.isNotEmpty() } ?: DEFAULT_MOBILE
        else -> response.payoutNetworks?.bank?.takeIf { it.isNotEmpty() } ?: DEFAULT_BANKS
    }

    // Local state resets per channel so a mobile→bank switch doesn't inherit stale selections.
    var providerKey by remember(channel, response) {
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
    var phone by remember(channel, response) {
        mutableStateOf(
            when (channel) {
                "mobile" -> response.mobileMoneyNumber.orEmpty()
                "lipa" -> ""
                else -> response.bankAccount.orEmpty()
            },
        )
    }

    val selectedNetwork = networks.firstOrNull { it.key == providerKey }
    // Prefix detection applies only to mobile. Bank and lipa numbers never show a detected-network
    // note.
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
        // A locked PIN also disables submit.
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
        // Rows hold three tiles. Short rows are padded with weighted spacers so every tile keeps
        // one third of the width. For example, 5 networks give rows of 3 and 2, and the second row
        // gets one spacer. Lipa has no networks, so no rows are drawn.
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
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        // Amount: digits only, at most 9 characters.
        val amountError = when {
            // An empty amount shows no error, but submit still requires at least 1000.
            amount.isEmpty() -> null
            parsedAmount < 1000.0 -> stringResource(R.string.wallet_min_amount)
            parsedAmount > available ->
                stringResource(R.string.wallet_only_available, formatTzs(available))
            else -> null
        }
        // Keeping only digits, at most 9 of them, means the value stays below 1,000,000,000 and
        // parses exactly as a Double.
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
        // Presets larger than the balance are hidden. For example, a balance of 12000 shows 5000,
        // 10000 and All.
        if (available >= 1000.0) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // removePrefix only strips the text if formatTzs starts with "TZS ".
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
                // toLong() drops any fraction, so a balance of 12500.75 fills "12500".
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
                    val detected = networks.firstOrNull { it.matchesPhone(raw) }
                    // This auto-switches the provider to the network inferred from the prefix. It
                    // only changes when a network is detected and differs from the current
                    // selection; typing a number with no known prefix keeps the user's pick.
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
                    NetworkLogo(
                        logoType = it.logoType,
                        isActive = true,
                        contextRole = NetworkLogoContextRole.Form,
                        contentDescription = it.brand,
                        emphasized = false,
                        modifier = Modifier.size(24.dp),
                    )
                }
            },
            supportingText = when {
                // The "switching" warning appears only when the selected network defines prefixes.
                // A selected network without prefixes falls through to the plain detected-network
                // note.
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
        // Completeness rules: lipa needs 4–10 digits, bank needs 8–18 digits, and mobile uses
        // isCompletePhone. Lookups and submit both depend on this.
        val isComplete = when (channel) {
            "mobile" -> normalized.isCompletePhone()
            "lipa" -> normalized.length in 4..10
            else -> normalized.length in 8..18
        }
        // The lookup result is used only when it matches the currently typed number.
        val currentLookup = if (accountLookup != null && isComplete) {
            val resp = accountLookup.accountNumber?.filter(Char::isDigit)?.takeLast(9)
            // Only the last nine digits are compared, so the same number written with different
            // leading digits still matches. For example, "0712345678" and "255712345678" both end
            // in "712345678". A result with no account number never matches and is dropped.
            if (resp == normalized.takeLast(9)) accountLookup else null
        } else {
            null
        }

        // Debounce lookups: 450ms for mobile numbers, 900ms otherwise.
        LaunchedEffect(channel, providerKey, normalized) {
            if (!isComplete || (selectedNetwork == null && channel != "lipa")) return@LaunchedEffect
            delay(if (channel == "mobile") 450 else 900)
            val provider = when (channel) {
                "lipa" -> "P2M"
                else -> selectedNetwork?.provider
            }
            // The raw typed text is sent, not the digits-only form used for matching and for the
            // effect key.
            onVerifyAccount(channel, provider, phone)
        }

        // A complete number counts as checking until a lookup result for that exact number
        // arrives. While checking, the spinner is shown and submit stays disabled. When no network
        // is selected outside lipa, the lookup effect returns early and this stays true.
        val checking = isComplete && (verifying || currentLookup == null)
        // Branch order matters. The lipa hint comes first, then the spinner, then the verified
        // name, then the unverified warning, then the "name unavailable" text. The last saved name
        // is shown only when there is no lookup result and the number is incomplete.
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
                        // The registered number is shown when the service returns one; otherwise
                        // the typed number is shown.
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
            InlineNotice(
                currentLookup.message ?: stringResource(R.string.wallet_not_verified),
                palette.warning,
                palette.warningContainer,
                Icons.Default.ErrorOutline,
            )
        } else if (currentLookup != null) {
            Text(
                stringResource(R.string.wallet_name_unavailable),
                color = palette.mutedStrong,
                fontSize = 12.sp,
            )
        } else if (response.paymentAccountName?.isNotBlank() == true && phone.isNotBlank() && !isComplete) {
            Text(
                stringResource(R.string.wallet_last_saved_name, response.paymentAccountName.orEmpty()),
                color = palette.mutedStrong,
                fontSize = 12.sp,
            )
        }
        // Submit is blocked only when the lookup service could check the number and reported it
        // unverified. If lookup is unavailable, submission is still allowed.
        val notVerified = currentLookup != null && !currentLookup.verified && currentLookup.lookupAvailable

        // The field caps the PIN at 6 digits, and submit requires at least 4.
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

        val channelLabel = stringResource(
            when (channel) {
                "mobile" -> R.string.wallet_channel_mobile
                "lipa" -> R.string.wallet_lipa_namba
                else -> R.string.wallet_channel_bank
            },
        )
        // stringResource is composable and cannot be called inside onClick, so the summary and
        // label are read here. The summary is formatted with the amount, channel label and number,
        // in that order.
        val summary = stringResource(R.string.wallet_summary)
        // To be enabled, submit needs all of the following: not busy, PIN not locked, an amount of
        // at least 1000 within the balance, a 4–6 digit PIN, a network (except on lipa), a
        // complete number, no check in progress and no failed verification. Being disabled while
        // busy also prevents double submission.
        Button(
            onClick = {
                onConfirm(summary.format(formatTzs(parsedAmount), channelLabel, phone)) {
                    // The provider is null on lipa, because that channel has no networks.
                    onSubmit(parsedAmount, pin, channel, selectedNetwork?.provider, phone)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = !busy &&
                !response.payoutPinLocked &&
                amountError == null &&
                parsedAmount >= 1000.0 &&
                pin.length in 4..6 &&
                (selectedNetwork != null || channel == "lipa") &&
                isComplete &&
                !checking &&
                !notVerified,
            shape = RoundedCornerShape(12.dp),
        ) {
            // Shown while busy; the button is disabled during that time.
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
