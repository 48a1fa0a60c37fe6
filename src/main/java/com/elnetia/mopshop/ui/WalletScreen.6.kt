package com.elnetia.mopshop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.elnetia.mopshop.data.NetworkDto

/** Parse `#RRGGBB` or `#AARRGGBB` → Color. Fails soft to indigo. */
internal fun parseHex(hex: String): Color = runCatching {
    val clean = hex.trim().removePrefix("#")
    // Parsed as Long so an 8-digit ARGB value above 0x7FFFFFFF doesn't overflow; non-hex input
    // throws and falls back to indigo.
    val v = clean.toLong(16)
    // Six digits get full alpha, e.g. "#FF5722" becomes 0xFFFF5722; any other length is used as
    // given.
    if (clean.length == 6) Color((v or 0xFF000000L).toInt()) else Color(v.toInt())
}.getOrElse { indigo }

/** Tolerant matching of a saved provider string vs. a network's name/key/long-name. */
private fun providerMatches(saved: String, network: NetworkDto): Boolean {
    val s = saved.lowercase().replace(" ", "").replace("-", "")
    // An empty string is contained in every candidate, so it must never count as a match.
    if (s.isEmpty()) return false
    val candidates = listOf(network.key, network.name, network.longName, network.provider)
        .map { it.lowercase().replace(" ", "").replace("-", "") }
        .filter { it.isNotEmpty() }
    // Substring matching works both ways, so "vodacommpesa" matches the key "mpesa".
    if (candidates.any { it == s || s.contains(it) || it.contains(s) }) return true
    // Brand aliases cover saved values that share no text with the network's own fields.
    return when (network.key) {
        "mpesa" -> s.contains("vodacom") || s.contains("mpesa")
        "tigo" -> s.contains("tigo") || s.contains("yas") || s.contains("mixx")
        "airtel" -> s.contains("airtel")
        "halopesa" -> s.contains("halo")
        "azampesa" -> s.contains("azam")
        else -> false
    }
}

@Composable
private fun WalletNoticeCard(notice: ShopViewModel.WalletNotice, onDismiss: () -> Unit) {
    val palette = MopTheme.colors
    // Pending is checked before success, so a pending notice always looks pending.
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
        // Weight takes the remaining width, keeping the dismiss button at the end.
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
