package com.elnetia.mopshop.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Streaming

/**
 * Retrofit client for the vendor endpoints under /api/desktop-sync/.
 */
interface ShopApi {

    /**
     * Sent before any token exists; client and device_name take these defaults when omitted.
     */
    @FormUrlEncoded
    @POST("api/desktop-sync/login")
    suspend fun login(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("client") client: String = "android",
        @Field("device_name") deviceName: String = "",
    ): LoginResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/logout")
    suspend fun logout(
        @Field("stationery_id") stationeryId: Int,
    ): SimpleResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/profile")
    suspend fun profile(
        @Field("stationery_id") stationeryId: Int,
    ): ProfileResponse

    /**
     * Each map entry becomes one form field; names are not checked here.
     */
    @FormUrlEncoded
    @POST("api/desktop-sync/profile-update")
    suspend fun updateProfile(
        @FieldMap fields: Map<String, String>,
    ): SimpleResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/dashboard-stats")
    suspend fun dashboardStats(
        @Field("stationery_id") stationeryId: Int,
    ): StatsResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/fetch-orders")
    suspend fun fetchOrders(
        @Field("stationery_id") stationeryId: Int,
    ): OrdersResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/fetch-history")
    suspend fun fetchHistory(
        @Field("stationery_id") stationeryId: Int,
    ): OrdersResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/confirm-pickup")
    suspend fun confirmPickup(
        @Field("stationery_id") stationeryId: Int,
        @Field("code") code: String,
    ): PickupResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/wallet")
    suspend fun wallet(@Field("stationery_id") stationeryId: Int): WalletResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/heartbeat")
    suspend fun heartbeat(@FieldMap fields: Map<String, String>): SimpleResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/request-withdrawal")
    suspend fun requestWithdrawal(@FieldMap fields: Map<String, String>): WithdrawalRequestResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/withdrawals")
    suspend fun withdrawals(@Field("stationery_id") stationeryId: Int): WithdrawalsResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/transfer-recipient")
    suspend fun transferRecipient(@FieldMap fields: Map<String, String>): RecipientResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/verify-payout-account")
    suspend fun verifyPayoutAccount(@FieldMap fields: Map<String, String>): AccountLookupResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/send-money")
    suspend fun sendMoney(@FieldMap fields: Map<String, String>): SendMoneyResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/set-payout-pin")
    suspend fun setPayoutPin(@FieldMap fields: Map<String, String>): SimpleResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/change-payout-pin")
    suspend fun changePayoutPin(@FieldMap fields: Map<String, String>): SimpleResponse

    @FormUrlEncoded
    @POST("api/desktop-sync/confirm-print")
    suspend fun confirmPrint(
        @Field("stationery_id") stationeryId: Int,
        @Field("order_id") orderId: Int,
    ): SimpleResponse

    // Streaming keeps the raw document body off the converter.
    @Streaming
    @FormUrlEncoded
    @POST("api/desktop-sync/download-document")
    suspend fun downloadDocument(
        @Field("stationery_id") stationeryId: Int,
        @Field("order_id") orderId: Int,
    ): ResponseBody

    /**
     * Process-wide state shared by every client that create() builds.
     */
    object Session {
        /**
         * Read on every request; when empty, no Authorization header is sent. Volatile, so a write
         * from any thread is seen by the interceptor.
         */
        @Volatile var token: String = ""
        // Fired when the server withdraws our token (401 + reauth).
        @Volatile var onSessionExpired: (() -> Unit)? = null
        // The signed-in shop, kept in step with the stored settings.
        @Volatile var stationeryId: Int = 0
    }

    companion object {
        const val BASE_URL = "https://vendor-api.example/"

        // Alternate host to retry against when the configured host fails at
        // the connection level.
        private const val ALT_HOST = "www.vendor-api.example"

        /**
         * Builds the client whose interceptor adds the JSON Accept header, the
         * client tag and, when signed in, the bearer token.
         */
        fun create(): ShopApi {
            // LenientJson is added before the Kotlin factory, so Moshi consults it first for the
            // types it handles.
            val moshi = Moshi.Builder()
                .add(LenientJson)
                .add(KotlinJsonAdapterFactory())
                .build()

            val authed = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val builder = chain.request().newBuilder()
                        .header("Accept", "application/json")
                        .header("X-MOP-Client", "android")
                    // Captured once, so the 401 check below tests the token this request actually
                    // carried, not one changed meanwhile.
                    val token = Session.token
                    if (token.isNotEmpty()) builder.header(
                        "Authorization",
                        "Bearer $token"
                    )
                    val request = builder.build()

                    // A connection-level failure is retried once on the
                    // alternate host; HTTP error statuses are not retried.
                    val response = try {
                        chain.proceed(request)
                    } catch (e: IOException) {
                        // A failure after connecting (a read timeout, a dropped reply) may come after
                        // the server acted on the request, so it is not sent again.
                        if (e !is ConnectException && e !is UnknownHostException) throw e
                        // Keeps the method, headers and body and changes only the host; if this
                        // second attempt also fails, its IOException reaches the caller.
                        val fallback = request.newBuilder()
                            .url(request.url.newBuilder().host(ALT_HOST).build())
                            .build()
                        chain.proceed(fallback)
                    }

                    // A 401 whose body carries "reauth" means the token was
                    // withdrawn: clear it and notify the listener.
                    if (response.code == 401 && token.isNotEmpty()) {
                        // peekBody copies up to 4096 bytes without consuming the body, so the
                        // converter can still read it; a marker beyond that limit is missed.
                        val body = response.peekBody(4096).string()
                        // Matches the quoted word anywhere in the body, not one specific JSON
                        // field.
                        if (body.contains("\"reauth\"")) {
                            // Cleared before notifying, so requests the listener makes go out
                            // without a token.
                            Session.token = ""
                            Session.onSessionExpired?.invoke()
                        }
                    }

                    // Returned unchanged, so Retrofit still raises the 401 as an HttpException.
                    response
                }
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()

            // The base URL must end in a slash for relative paths like api/desktop-sync/login to
            // resolve under it.
            val retrofit = Retrofit.Builder()
                // The system property "mopshop.baseUrl" points a run at another server.
                .baseUrl(System.getProperty("mopshop.baseUrl", BASE_URL))
                .client(authed)
                .addConverterFactory(MoshiConverterFactory.create(moshi).asLenient())
                .build()

            return retrofit.create(ShopApi::class.java)
        }
    }
}
