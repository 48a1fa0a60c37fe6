/*
 * Bold text button in the theme's warning color whose only behavior is to invoke the caller's
 * lambda when clicked.
 */
package com.elnetia.mopshop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.elnetia.mopshop.R

@Composable
internal fun NotificationSettingsButton(
    onOpenNotificationSettings: () -> Unit,
    colors: MopColors,
) {
    // The button holds no state, so what opening settings means is left entirely to the callback.
    TextButton(
        onClick = onOpenNotificationSettings,
    ) {
        Text(stringResource(R.string.action_allow), fontWeight = FontWeight.Bold, color = colors.warning)
    }
}
