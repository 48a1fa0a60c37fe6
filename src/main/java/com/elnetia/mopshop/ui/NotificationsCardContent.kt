/*
 * Renders the keep-running card: an explanation and a button that opens the system battery
 * optimisation settings, then a divider and a notifications row. The row's icon, tint and status
 * text all follow the single notificationsEnabled flag, so the caller must recompute that flag for
 * the card to update. The battery button launches its intent directly from the given context,
 * while the notifications button only calls the caller's onOpenNotificationSettings.
 */
package com.elnetia.mopshop.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R

@Composable
internal fun ColumnScope.NotificationsCardContent(colors: MopColors, context: Context, notificationsEnabled: Boolean, onOpenNotificationSettings: () -> Unit) {
  SectionTitle(stringResource(R.string.settings_keep_running))
  Spacer(modifier = Modifier.height(10.dp))
  Text(stringResource(R.string.settings_keep_running_body), color = colors.mutedStrong, fontSize = 12.sp, lineHeight = 17.sp)
  Spacer(modifier = Modifier.height(12.dp))
  // Opening the battery optimisation screen may fail on some devices; failures are ignored.
  val onOpenBatterySettings = remember<() -> Unit>(this, context) {
    { runCatching { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } }
  }
  // The click lambda is remembered with the column scope and context as keys, so it is rebuilt
  // when the context changes; the intent opens the general exemption list rather than asking for
  // an exemption for this app.
  OutlinedButton(onOpenBatterySettings, shape = RoundedCornerShape(12.dp)) {
    Text(stringResource(R.string.settings_battery))
  }
  Spacer(modifier = Modifier.height(14.dp))
  CardDivider()
  Spacer(modifier = Modifier.height(12.dp))
  Row(verticalAlignment = Alignment.CenterVertically) {
    // No content description, since the status text below carries the same on or off information.
    Icon(
      if (notificationsEnabled) Icons.Default.Notifications else Icons.Default.NotificationsOff,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = if (notificationsEnabled) colors.success else colors.warning
    )
    Spacer(modifier = Modifier.width(10.dp))
    // Weight 1 lets the text column take the width left over, pushing the open button to the row's
    // end.
    Column(modifier = Modifier.weight(1f)) {
      Text(stringResource(R.string.settings_notifications), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
      Spacer(modifier = Modifier.height(2.dp))
      Text(
        stringResource(if (notificationsEnabled) R.string.settings_notifications_on else R.string.settings_notifications_off),
        color = colors.mutedStrong, fontSize = 12.sp, lineHeight = 16.sp
      )
    }
    TextButton(onOpenNotificationSettings) {
      Text(stringResource(R.string.settings_notifications_open))
    }
  }
}
