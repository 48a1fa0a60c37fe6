/*
 * Does nothing unless the stored settings show a signed-in state. Otherwise it clears the saved
 * login, empties the order list, marks the shop as not reported online and logs a warning.
 */
package com.elnetia.mopshop.data

import com.elnetia.mopshop.R
import com.elnetia.mopshop.str

private class SessionExpiryCheck(private val repository: ShopRepository) {
    suspend operator fun invoke() {
        val settings = repository.store.current()
        if (!settings.loggedIn) return
        repository.store.clearLogin()
        repository._orders.value = emptyList()
        repository._reportedOnline.value = false
        repository.log(str(repository.context, R.string.log_session_expired), ActivityEntry.Level.WARNING)
    }
}
