/*
 * Shows a bold retry text button in the danger color.
 */
package com.elnetia.mopshop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.elnetia.mopshop.R

@Composable
internal fun WalletRetryButton(onLoad: () -> Unit, colors: MopColors) {
  // onLoad is handed straight through as the click handler, so each tap calls it once.
  TextButton(onClick = onLoad) {
    Text(
      stringResource(R.string.action_retry),
      color = colors.danger,
      fontWeight = FontWeight.Bold,
    )
  }
}
