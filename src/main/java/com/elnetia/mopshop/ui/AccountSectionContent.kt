/*
 * Renders the account block inside a caller's column: a title, the shop's stationery name in bold,
 * the account email in the muted colour and a sign-out button. The button performs no sign-out
 * itself; it only sets the caller-owned confirmSignOut flag to true, leaving the next step to
 * whoever reads that flag.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.ShopSettings

@Composable
internal fun ColumnScope.AccountSectionContent(settings: ShopSettings, colors: MopColors, confirmSignOut: MutableState<Boolean>) {
  SectionTitle(stringResource(R.string.settings_account))
  Spacer(modifier = Modifier.height(10.dp))
  // A blank or whitespace-only name falls back to the generic signed-in label, so this bold line
  // is never empty.
  Text(
    text = settings.stationeryName.ifBlank { stringResource(R.string.settings_signed_in) },
    fontSize = 15.sp, fontWeight = FontWeight.Bold
  )
  Spacer(modifier = Modifier.height(2.dp))
  Text(settings.email, color = colors.mutedStrong, fontSize = 12.sp)
  Spacer(modifier = Modifier.height(14.dp))
  val onSignOutClick = remember { { confirmSignOut.value = true } }
  OutlinedButton(onSignOutClick, shape = RoundedCornerShape(12.dp)) {
    Text(stringResource(R.string.settings_sign_out))
  }
}
