/*
 * Signs a shop in by email and password. It checks the input, sends the device name along, and
 * requires a positive stationeryId and a non-blank token. It then puts the token into the shared
 * ShopApi session and saves the login. Every failure throws with a localized message.
 */
package com.elnetia.mopshop.data

import android.os.Build
import com.elnetia.mopshop.R
import com.elnetia.mopshop.str

private class LoginCall(
    private val email: String,
    private val password: String,
    private val repository: ShopRepository
) {
    suspend operator fun invoke(): String {
        val cleanEmail = ShopRepository.normalizeEmail(email)
        if (cleanEmail.isEmpty() || password.isEmpty()) error(str(repository.context, R.string.msg_enter_email_password))
        if (!ShopRepository.looksLikeEmail(cleanEmail)) error(str(repository.context, R.string.err_email_looks_wrong))
        // trim removes the stray space when MANUFACTURER or MODEL is empty.
        val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        // The third parameter of login keeps its default value
        val response = repository.api.login(cleanEmail, password, deviceName = device)
        // A stationeryId of zero or less counts as a failed login even when success is true.
        if (!response.success || response.stationeryId <= 0) error(response.message ?: str(repository.context, R.string.err_credentials))
        val token = response.apiToken
        if (token.isNullOrBlank()) error(str(repository.context, R.string.err_no_token))
        // The session token is set before the login is saved.
        ShopApi.Session.token = token
        repository.store.saveLogin(
            stationeryId = response.stationeryId,
            name = response.name,
            email = cleanEmail,
            apiToken = token
        )
        repository.log(str(repository.context, R.string.log_signed_in, response.name), ActivityEntry.Level.SUCCESS)
        return response.name
    }
}

/** Signs in through [LoginCall]; returns the shop's name. */
internal suspend fun loginCall(email: String, password: String, repository: ShopRepository): String =
    LoginCall(email, password, repository)()
