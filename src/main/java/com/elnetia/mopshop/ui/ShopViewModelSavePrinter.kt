/*
 * Saves a printer choice through setColourPrinter or setBwPrinter, picked by the colour flag.
 */
package com.elnetia.mopshop.ui

import androidx.lifecycle.viewModelScope
import com.elnetia.mopshop.printer.PrinterTarget
import kotlinx.coroutines.launch

internal fun ShopViewModel.savePrinter(colour: Boolean, target: PrinterTarget) {
    viewModelScope.launch {
        if (colour) {
            repository.store.setColourPrinter(target)
        } else {
            repository.store.setBwPrinter(target)
        }

        // These run after the store call, in order, within the same viewModelScope coroutine.
        repository.probePrinters()
        repository.sendHeartbeat()
    }
}
