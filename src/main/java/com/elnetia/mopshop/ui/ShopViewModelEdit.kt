package com.elnetia.mopshop.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun ShopViewModel.edit(block: suspend () -> Unit) {
    // Work runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
    viewModelScope.launch {
        block()
    }
}
