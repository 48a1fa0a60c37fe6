/*
 * Fills the shop-profile save button's row with either a small white spinner or the bold save
 * label, chosen by busy; as a RowScope extension it can only be called inside a Row, such as a
 * button's content.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnetia.mopshop.R

/** Content of the shop-profile save button (spinner while busy). */
@Composable
internal fun RowScope.ShopProfileCardButtonContent(busy: Boolean) {
    // While busy, the label is dropped entirely, so only the spinner shows.
    if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Text(stringResource(R.string.profile_save), fontWeight = FontWeight.Bold)
    }
}
