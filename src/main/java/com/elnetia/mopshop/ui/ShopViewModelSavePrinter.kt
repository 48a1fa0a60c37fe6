package com.elnetia.mopshop.ui

import androidx.lifecycle.viewModelScope
import com.elnetia.mopshop.printer.PrinterTarget
import kotlinx.coroutines.launch

internal fun ShopViewModel.savePrinter(colour: Boolean, target: PrinterTarget) {
    viewModelScope.launch {
        val repo = repository
        if (colour) {
            repo.store.setColourPrinter(target)
        } else {
            repo.store.setBwPrinter(target)
        }

        // Probing and the heartbeat run only after the chosen target is stored, so both see the
        // new printer.
        repo.probePrinters()
        repo.sendHeartbeat()
    }
}
