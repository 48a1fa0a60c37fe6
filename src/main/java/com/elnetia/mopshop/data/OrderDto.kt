package com.elnetia.mopshop.data

import com.squareup.moshi.Json

/**
 * A single order record as returned by the backend.
 */
data class OrderDto(
    @Json(name = "order_id")    val orderId:     Int     = 0,
    @Json(name = "file_name")   val fileName:    String  = "Document",
    @Json(name = "file_url")    val fileUrl:     String? = null,
    @Json(name = "file_size")   val fileSize:    String  = "",
    val pages: Int = 1,
    val copies: Int = 1,
    @Json(name = "total_price") val totalPrice:  Double  = 0.0,
    @Json(name = "order_status") val orderStatus: String = "pending",
    @Json(name = "user_name")   val userName:    String  = "",
    @Json(name = "user_email")  val userEmail:   String  = "",
    @Json(name = "created_at")  val createdAt:   String  = "",
    /** "bw" | "color" */
    @Json(name = "print_type")  val printType:   String  = "bw",
    /** QR token for pickup verification. */
    @Json(name = "qr_code")     val qrCode:      String? = null,

    /** Number of color pages (0 for BW-only). */
    @Json(name = "color_pages") val colorPages:  Int = 0,
    /** Number of black & white pages. */
    @Json(name = "bw_pages")    val bwPages:     Int = 0,
    /** Pickup state of the order; defaults to "not_picked_up". */
    @Json(name = "pickup_status") val pickupStatus: String = "not_picked_up",
    /** Binding addon requested. */
    val binding: Boolean = false,
    /** Lamination addon requested. */
    val lamination: Boolean = false,
    /** Free-text notes from the customer. */
    @Json(name = "extra_notes")  val extraNotes:  String? = null,
    /** Pages per sheet layout (1 = full size). */
    @Json(name = "pages_per_sheet") val pagesPerSheet: Int = 1,
    val duplex:  String  = "none",
    val sides:   String  = "one-sided",
    val sheets:  Int?    = null,       // total sheets (null when not supplied by server)
) {
    /** Total physical prints = pages × copies. */
    val totalPages: Int get() = (if (pages > 0) pages else 1) * (if (copies > 0) copies else 1)

    /** True when this job requires colour printing. */
    val isColour: Boolean get() = printType.equals("color", ignoreCase = true) || colorPages > 0

    /** True when duplex == "both". */
    val bothSides: Boolean get() = duplex.equals("both", ignoreCase = true)
}
