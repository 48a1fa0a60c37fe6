/*
 * Fills the caller's row with a save label chosen by busy: a spinner, a gap and the saving text
 * while busy, otherwise the bold save-PIN text.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnetia.mopshop.R

/** @suppress */
@Composable
internal fun RowScope.WalletSaveLabel(
    busy: Boolean,
) {
  // As a RowScope extension, the 18dp indicator, 8dp spacer and text sit side by side in the
  // caller's row.
  if (busy) {
    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    Spacer(modifier = Modifier.width(8.dp))
    Text(stringResource(R.string.wallet_saving))
  } else {
    Text(stringResource(R.string.wallet_save_pin), fontWeight = FontWeight.Bold)
  }
}
