/*
 * Copies the API token of each emitted settings value into the shared ShopApi session. When the
 * settings claim a sign-in but carry an empty token, it clears the stored login and logs a warning
 * asking to sign in again.
 */
package com.elnetia.mopshop.data

import com.elnetia.mopshop.R
import com.elnetia.mopshop.str
import kotlinx.coroutines.flow.FlowCollector

private class SettingsCollector(private val repository: ShopRepository) : FlowCollector<ShopSettings> {
    override suspend fun emit(value: ShopSettings) {
        ShopApi.Session.token = value.apiToken
        if (value.loggedIn && value.apiToken.isEmpty()) repository.store.clearLogin()
        if (value.loggedIn && value.apiToken.isEmpty()) {
            repository.log(str(repository.context, R.string.log_update_sign_in_again), ActivityEntry.Level.WARNING)
        }
    }
}
