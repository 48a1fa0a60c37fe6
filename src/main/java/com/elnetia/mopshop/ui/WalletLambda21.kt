package com.elnetia.mopshop.ui

import androidx.compose.runtime.Composer
import com.elnetia.mopshop.data.AccountLookupResponse
import com.elnetia.mopshop.data.WalletResponse
import com.elnetia.mopshop.data.WithdrawalDto

/** @suppress */
// Holds the captured values and forwards them, with the composer and change flags, to walletLambda21.
class WalletLambda21(
    val wallet: WalletResponse,
    val title: String?,
    val withdrawals: List<WithdrawalDto>,
    val loading: Boolean,
    val onLoad: () -> Unit,
    val onWithdraw: Function5<*, *, *, *, *, *>,
    val onLookupAccount: Function3<*, *, *, *>,
    val onSavePin: Function3<*, *, *, *>,
    val accountLookup: AccountLookupResponse?,
    val lookupLoading: Boolean,
    val notice: ShopViewModel.WalletNotice?,
    val onDismissNotice: () -> Unit,
    val sendUi: SendUi,
    val onSendUiChange: (SendUi) -> Unit,
    val onSendLookup: () -> Unit,
    val onSend: Function3<*, *, *, *>,
    val onSendReset: () -> Unit,
    val onTransfer: Function4<*, *, *, *, *>,
    val changed: Int,
    val changed1: Int,
    val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * changed, changed1 and defaultFlags are captured and go before the composer and the call-time
   * changedFlags. onLoad, onDismissNotice, onSendLookup and onSendReset share the type () -> Unit,
   * so a swapped argument compiles silently and the order must match walletLambda21.
   */
  public override operator fun invoke(composer: Composer, changedFlags: Int) {
    walletLambda21(
      wallet,
      title,
      withdrawals,
      loading,
      onLoad,
      onWithdraw,
      onLookupAccount,
      onSavePin,
      accountLookup,
      lookupLoading,
      notice,
      onDismissNotice,
      sendUi,
      onSendUiChange,
      onSendLookup,
      onSend,
      onSendReset,
      onTransfer,
      changed,
      changed1,
      defaultFlags,
      composer,
      changedFlags,
    )
  }
}
