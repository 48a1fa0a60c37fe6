package com.elnetia.mopshop.data

/**
 * Profile values as edited by the owner.
 */
data class ProfileEdit(
    val name: String,
    val priceBw: Double,
    val priceColour: Double,
    val providesBinding: Boolean,
    val bindingPrice: Double,
    val providesLamination: Boolean,
    val laminationPrice: Double,
    val location: OfficeLocation?,
)
