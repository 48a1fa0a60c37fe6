package com.elnetia.mopshop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.WithdrawalDto

@Composable
private fun WithdrawalRow(dto: WithdrawalDto) {
    val c = MopTheme.colors
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        dto.network?.let {
            NetworkMark(it, size = 32)
            Spacer(Modifier.width(10.dp))
        }

        // The weight gives this column all remaining width, keeping the status pill at the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(formatTzs(dto.amount), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            val received = listOfNotNull(dto.network?.name ?: dto.provider, dto.accountNumber).joinToString(" · ")
            Text(received.ifBlank { dto.channel }, color = c.mutedStrong, fontSize = 11.sp)
            dto.accountName?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = c.mutedStrong, fontSize = 11.sp)
            }
            // A blank reference is dropped so no trailing " · " separator appears after the time.
            Text(listOfNotNull(formatServerTime(dto.requestedAt), dto.paymentReference?.takeIf { it.isNotBlank() })
                .joinToString(" · "), color = c.muted, fontSize = 10.sp)
            // The message shows only while the status is "processing"; for paid or pending it is
            // hidden even when set.
            if (!dto.message.isNullOrBlank() && dto.status == "processing") {
                Spacer(Modifier.height(2.dp))
                Text(dto.message, color = c.info, fontSize = 11.sp, lineHeight = 15.sp)
            }
        }

        Spacer(Modifier.width(8.dp))
        val (bg, contentColor, label) = statusStyle(dto.status)
        StatusPill(stringResource(label), contentColor, bg)
    }
}

// Maps a withdrawal status to its container colour, content colour and label.
@Composable
private fun statusStyle(status: String): Triple<Color, Color, Int> = with(MopTheme.colors) {
    // Any status other than "paid" or "processing", including unknown values, is styled and
    // labelled as pending.
    when (status) {
        "paid" -> Triple(successContainer, success, R.string.status_paid)
        "processing" -> Triple(infoContainer, info, R.string.status_processing)
        else -> Triple(warningContainer, warning, R.string.status_pending)
    }
}
