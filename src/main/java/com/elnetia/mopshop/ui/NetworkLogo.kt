package com.elnetia.mopshop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.NetworkDto

/** Bundled logo drawable for a network (by its key), or 0 if there is
 *  none (falls back to the coloured monogram tile). */
fun networkLogoRes(key: String): Int = when (key) {
    "airtel" -> R.drawable.net_airtel
    "halopesa" -> R.drawable.net_halopesa
    "nmb" -> R.drawable.net_nmb
    "crdb" -> R.drawable.net_crdb
    "tigo" -> R.drawable.net_tigo
    "ttcl" -> R.drawable.net_ttcl
    "mpesa" -> R.drawable.net_mpesa
    "azampesa" -> R.drawable.net_azampesa
    else -> 0
}

/** Renders the network's bundled logo when there is one, otherwise a
 *  tile in the network's own colour with its bold initial, in a wide
 *  rounded shape. */
@Composable
fun NetworkMark(network: NetworkDto, size: Int) {
    // Corner radius is 20% of the height, so size 20 gives 4dp corners on a 32x20dp box.
    val shape = RoundedCornerShape((size * 0.2f).dp)
    val logoRes = networkLogoRes(network.key)
    // 0 means no bundled drawable for this key, so the monogram tile is drawn instead.
    if (logoRes != 0) {
        // Both branches use the same 1.6:1 box, so logos and monogram tiles line up in a list.
        Image(
            painter = painterResource(logoRes),
            contentDescription = network.name,
            modifier = Modifier
                .size(width = (size * 1.6f).dp, height = size.dp)
                .clip(shape)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape),
            contentScale = ContentScale.Fit,
        )
    } else {
        Box(
            modifier = Modifier
                .size(width = (size * 1.6f).dp, height = size.dp)
                .background(parseHex(network.color), shape),
            contentAlignment = Alignment.Center,
        ) {
            // A blank name gives an empty initial rather than an error. The font is 45% of the
            // height.
            Text(
                text = network.name.trim().take(1).uppercase(),
                color = Color.White,
                fontSize = (size * 0.45f).sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}
