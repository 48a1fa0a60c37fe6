/*
 * Confirms an order pickup from a scanned or typed code. It extracts the code from the raw input,
 * sends it with the stored stationeryId, and logs the outcome. It throws with a localized message
 * when the code is blank or the server reports failure.
 */
package com.elnetia.mopshop.data

import com.elnetia.mopshop.R
import com.elnetia.mopshop.str

private class ConfirmPickupCall(private val rawCode: String, private val repository: ShopRepository) {
    suspend operator fun invoke(): PickupResponse {
        val code = ShopRepository.extractPickupCode(rawCode)
        if (code.isBlank()) error(str(repository.context, R.string.pickup_need_code))
        val settings = repository.store.current()
        val response = repository.api.confirmPickup(settings.stationeryId, code)
        if (!response.success) error(response.message ?: str(repository.context, R.string.pickup_failed))
        // The log falls back to "#" plus the order id when documentName is null or blank, so order
        // 42 logs as "#42".
        val name = response.documentName?.takeIf { it.isNotBlank() } ?: ("#" + response.orderId)
        repository.log(if (response.already) str(repository.context, R.string.log_pickup_already, name) else str(repository.context, R.string.log_pickup_ok, name), ActivityEntry.Level.SUCCESS)
        return response
    }
}

/** Confirms a pickup through [ConfirmPickupCall]. */
internal suspend fun confirmPickupCall(rawCode: String, repository: ShopRepository): PickupResponse =
    ConfirmPickupCall(rawCode, repository)()
