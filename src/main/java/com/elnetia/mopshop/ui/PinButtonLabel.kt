/*
 * Labels the PIN button, showing the saving string while pinBusy is true and the update-PIN string
 * otherwise, inside the caller's row.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.elnetia.mopshop.R

@Composable
internal fun RowScope.PinButtonLabel(pinBusy: Boolean) {
  Text(
    stringResource(if (pinBusy) R.string.wallet_saving else R.string.settings_update_pin)
  )
}
