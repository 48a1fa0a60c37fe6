/*
 * Holds a wallet payload of earnings, commission, withdrawal totals, payout account details,
 * notification settings and a list of transfers, decoded with Moshi. Each @Json annotation maps a
 * snake_case JSON key to a camelCase property, while success, network, transfers and message need
 * none because their keys match the property names. Data flows one way, from decoded JSON into
 * read-only properties.
 */
package com.elnetia.mopshop.data

import com.squareup.moshi.Json

/**
 * Every property has a default, so with Moshi's Kotlin support a missing key yields 0.0, 0, false,
 * null or an empty list rather than failing. Amounts are Double, so adding them can carry binary
 * rounding; for example, 0.1 + 0.2 gives 0.30000000000000004.
 */
data class WalletResponse(
    val success: Boolean = false,
    @Json(name = "gross_earnings") val grossEarnings: Double = 0.0,
    @Json(name = "commission_percent") val commissionPercent: Double = 0.0,
    @Json(name = "commission_amount") val commissionAmount: Double = 0.0,
    @Json(name = "net_earnings") val netEarnings: Double = 0.0,
    @Json(name = "paid_out") val paidOut: Double = 0.0,
    @Json(name = "pending_withdrawals") val pendingWithdrawals: Double = 0.0,
    @Json(name = "processing_withdrawals") val processingWithdrawals: Double = 0.0,
    @Json(name = "available_balance") val availableBalance: Double = 0.0,
    @Json(name = "printed_earnings") val printedEarnings: Double = 0.0,
    @Json(name = "printed_orders") val printedOrders: Int = 0,
    @Json(name = "awaiting_print_earnings") val awaitingPrintEarnings: Double = 0.0,
    @Json(name = "fee_payer") val feePayer: String? = null,
    @Json(name = "mobile_money_number") val mobileMoneyNumber: String? = null,
    @Json(name = "mobile_money_network") val mobileMoneyNetwork: String? = null,
    @Json(name = "bank_name") val bankName: String? = null,
    @Json(name = "bank_account") val bankAccount: String? = null,
    @Json(name = "payment_account_name") val paymentAccountName: String? = null,
    @Json(name = "has_payout_pin") val hasPayoutPin: Boolean = false,
    @Json(name = "payout_pin_locked") val payoutPinLocked: Boolean = false,
    @Json(name = "payout_ready") val payoutReady: Boolean = false,
    val network: NetworkDto? = null,
    @Json(name = "payout_networks") val payoutNetworks: PayoutNetworksDto? = null,
    @Json(name = "notify_phone") val notifyPhone: String? = null,
    @Json(name = "notify_email") val notifyEmail: String? = null,
    @Json(name = "notify_sms") val notifySms: Boolean = false,
    @Json(name = "can_send_money") val canSendMoney: Boolean = false,
    val transfers: List<TransferDto> = emptyList(),
    val message: String? = null
)
