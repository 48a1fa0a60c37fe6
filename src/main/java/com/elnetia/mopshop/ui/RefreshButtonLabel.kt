/*
 * Row content for a refresh button: a 16 dp refresh icon, a 6 dp gap, then a 13 sp label. The
 * label switches from home_check_now to home_checking while refreshing is true.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R

@Composable
internal fun RowScope.RefreshButtonLabel(
    refreshing: Boolean,
) {
    // A null contentDescription leaves the icon unannounced to accessibility services; the text
    // label beside it names the action.
    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(
        stringResource(if (refreshing) R.string.home_checking else R.string.home_check_now), fontSize = 13.sp
    )
}
