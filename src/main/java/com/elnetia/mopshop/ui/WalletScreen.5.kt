package com.elnetia.mopshop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.WalletResponse
import com.elnetia.mopshop.data.WithdrawalDto

@Composable
private fun WithdrawalReceipt(
    notice: ShopViewModel.WalletNotice,
    dto: WithdrawalDto?,
    response: WalletResponse?,
    onDone: () -> Unit,
) {
    val colors = MopTheme.colors
    // The DTO's status wins when present; otherwise notice.pending decides. Any status other than
    // exactly "paid" renders in the processing style.
    val status = dto?.status ?: if (notice.pending) "processing" else "paid"
    val isPaid = status == "paid"

    val accent = if (isPaid) colors.success else colors.info
    val accentBg = if (isPaid) colors.successContainer else colors.infoContainer

    val network = dto?.network
    // Network name is preferred over provider, and the account number is appended. Example: name
    // "Net" and account "123" give "Net 123". With all three null the label is empty and the
    // recipient block is skipped.
    val networkLabel = listOfNotNull(network?.name ?: dto?.provider, dto?.accountNumber)
        .joinToString(" ")
    // A blank payment reference falls back to the notice's reference. If both are missing, the
    // reference line is omitted.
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
                if (isPaid) {
                    // Decorative icon with no content description; the title text below carries
                    // the paid or processing state.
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
            if (dto != null) {
                // The amount appears only when a DTO is available; a notice alone shows no figure.
                Text(formatTzs(dto.amount), fontWeight = FontWeight.ExtraBold, fontSize = 30.sp)
            }
            if (networkLabel.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The mark needs a network object, so a label built only from provider shows
                    // text without a mark.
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
                // Account name sits inside the network-label block, so it stays hidden whenever
                // the label is blank, even if a name is set.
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

            // Delivery confirmation is shown only for paid withdrawals that came with a response.
            if (isPaid && response != null) {
                Spacer(Modifier.height(12.dp))
                // SMS confirmation takes precedence over e-mail
                val notifyLine = when {
                    // SMS needs both the flag and a non-blank phone. The e-mail branch checks no
                    // flag, only a non-blank address.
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
                // When neither channel qualifies, the row and its content are skipped, leaving
                // just the spacer above.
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
                // Both states call the same onDone; only the label changes with the status.
                val cta = if (isPaid) stringResource(R.string.back_to_shop)
                else stringResource(R.string.wallet_receipt_check_later)
                Text(cta, fontWeight = FontWeight.Bold)
            }
        }
    }
}
