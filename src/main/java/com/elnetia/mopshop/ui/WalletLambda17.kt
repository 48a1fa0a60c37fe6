package com.elnetia.mopshop.ui

import androidx.compose.runtime.Composer
import com.elnetia.mopshop.data.AccountLookupResponse
import com.elnetia.mopshop.data.WalletResponse

/** @suppress */
// Holds the captured values and forwards them, with the composer and change flags, to walletLambda17.
class WalletLambda17(
    val wallet: WalletResponse,
    val loading: Boolean,
    val network: String?,
    val onNetworkChange: (String) -> Unit,
    val accountInput: String?,
    val onAccountChange: (String) -> Unit,
    val amountInput: String?,
    val onAmountChange: (String) -> Unit,
    val accountLookup: AccountLookupResponse?,
    val lookupLoading: Boolean,
    val onLookupAccount: Function3<*, *, *, *>,
    val onWithdraw: Function5<*, *, *, *, *, *>,
    val onSubmit: Function2<*, *, *>,
    val changed: Int,
    val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * changed and defaultFlags are captured at construction, while changedFlags comes from the
   * caller at each call. All three are Int, so swapping them still compiles and the order has to
   * be kept by hand.
   */
  public override operator fun invoke(composer: Composer, changedFlags: Int) {
    walletLambda17(
      wallet,
      loading,
      network,
      onNetworkChange,
      accountInput,
      onAccountChange,
      amountInput,
      onAmountChange,
      accountLookup,
      lookupLoading,
      onLookupAccount,
      onWithdraw,
      onSubmit,
      changed,
      defaultFlags,
      composer,
      changedFlags,
    )
  }
}
