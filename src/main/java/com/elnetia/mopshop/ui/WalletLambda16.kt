package com.elnetia.mopshop.ui

import androidx.compose.runtime.MutableState
import com.elnetia.mopshop.data.AccountLookupResponse
import com.elnetia.mopshop.data.NetworkDto
import com.elnetia.mopshop.data.WalletResponse

/** @suppress */
// Holds the captured values and forwards them to confirmWithdraw when invoked.
class WalletLambda16(
    val amount: Double,
    val balanceLine: String,
    val hint: String,
    val selectedNetwork: NetworkDto?,
    val accountLookup: AccountLookupResponse?,
    val wallet: WalletResponse,
    val error: String,
    val success: String,
    val onSubmit: (String, () -> Unit) -> Unit,
    val state: MutableState<String>,
    val onWithdraw: (Double, String, String?, String?, String) -> Unit,
    val onDone: (String) -> Unit,
) : () -> Unit {
  /**
   * Takes no arguments, so every value is fixed when this object is built and a new amount or
   * error needs a new instance. Only state is handed on as the holder itself.
   */
  public override operator fun invoke() {
    confirmWithdraw(
      amount,
      balanceLine,
      hint,
      selectedNetwork,
      accountLookup,
      wallet,
      error,
      success,
      onSubmit,
      state,
      onWithdraw,
      onDone,
    )
  }
}
