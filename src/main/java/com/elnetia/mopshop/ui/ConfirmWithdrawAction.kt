package com.elnetia.mopshop.ui

import androidx.compose.runtime.MutableState
import com.elnetia.mopshop.data.AccountLookupResponse
import com.elnetia.mopshop.data.NetworkDto
import com.elnetia.mopshop.data.WalletResponse

/** @suppress */
// Holds the captured values and forwards them to confirmWithdraw when invoked.
class ConfirmWithdrawAction(
    val amount: Double,
    val note: String,
    val method: String,
    val network: NetworkDto?,
    val lookup: AccountLookupResponse?,
    val wallet: WalletResponse,
    val template: String,
    val fallbackName: String,
    val showConfirm: (String, () -> Unit) -> Unit,
    val accountState: MutableState<String>,
    val submit: (Double, String, String?, String?, String) -> Unit,
    val setAmount: (String) -> Unit,
) : () -> Unit {
  /**
   * Takes no arguments, so every value is fixed when this object is built and a new amount or
   * template needs a new instance. Only accountState is handed on as the holder itself.
   */
  public override operator fun invoke() {
    confirmWithdraw(
      amount,
      note,
      method,
      network,
      lookup,
      wallet,
      template,
      fallbackName,
      showConfirm,
      accountState,
      submit,
      setAmount,
    )
  }
}
