/*
 * Renders a history block in a column with 10dp spacing: a bold title, then a row per withdrawal.
 * An empty list shows a muted placeholder message instead of rows.
 */
package com.elnetia.mopshop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.WithdrawalDto

/** @suppress */
@Composable
internal fun ColumnScope.WalletHistorySection(
    withdrawals: List<WithdrawalDto>,
    colors: MopColors,
) {
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Text(
      stringResource(R.string.wallet_history_title),
      fontSize = 16.sp,
      fontWeight = FontWeight.Bold,
    )
    if (withdrawals.isEmpty()) {
      Text(
        stringResource(R.string.wallet_history_empty),
        color = colors.muted,
        fontSize = 13.sp,
      )
    }
    // The placeholder check does not return early, because forEachIndexed draws nothing for an
    // empty list. CardDivider runs before every row but index 0, so three withdrawals give two
    // dividers.
    withdrawals.forEachIndexed { index, withdrawal ->
      if (index > 0) CardDivider()
      WithdrawalRow(withdrawal)
    }
  }
}
