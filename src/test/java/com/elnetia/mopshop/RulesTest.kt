/*
 * Runs the pure helpers directly, with no Android: pickup-code and email cleaning in
 * ShopRepository's companion, phone-prefix matching on NetworkDto, parsing and formatting of
 * OfficeLocation, and the fee split from feeExample. Each test passes literal inputs and compares
 * the results with fixed expected values.
 */
package com.elnetia.mopshop

import com.elnetia.mopshop.data.NetworkDto
import com.elnetia.mopshop.data.OfficeLocation
import com.elnetia.mopshop.data.ShopRepository
import com.elnetia.mopshop.ui.FeeExample
import com.elnetia.mopshop.ui.PAYER_CUSTOMER
import com.elnetia.mopshop.ui.PAYER_SHOP
import com.elnetia.mopshop.ui.feeExample
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules behind sign-in, pickup, the wallet's network detection, the office pin and the fee card. */
class RulesTest {
    @Test
    fun pickupCodesAndEmailsAreCleanedBeforeUse() {
        // A bound reference to the companion function, so the checks below read as plain calls.
        val code = ShopRepository.Companion::extractPickupCode
        assertEquals("MOP-12AB", code(" mop 12ab "))
        assertEquals("MOP-7K2Q9A", code("https://example.com/pickup?c=MOP-7K2Q9A&x=1"))
        // Without a prefix the input still gains "MOP-", is upper-cased and loses its inner space.
        assertEquals("MOP-ABC123", code("abc 123"))
        // Whitespace-only input gives an empty string, not a bare "MOP-".
        assertEquals("", code(" \n "))

        assertEquals("shop@example.com", ShopRepository.normalizeEmail(" Shop@Exa mple.COM\n"))
        assertTrue(ShopRepository.looksLikeEmail("shop@example.co"))
        // Refused: empty, no dot in the domain, a one-letter ending, two @ signs and an inner
        // space.
        for (bad in listOf("", "shop@example", "shop@example.c", "a@b@example.com", "shop example@x.com")) {
            assertFalse(bad, ShopRepository.looksLikeEmail(bad))
        }
    }

    @Test
    fun aPhoneNumberMatchesItsNetworkInAnyFormat() {
        // The prefixes are the digits after a national 0 or the 255 country code.
        val tigo = NetworkDto(prefixes = listOf("65", "67"))
        for (phone in listOf("0656123456", "+255 656 123 456", "255671234567", "067")) assertTrue(phone, tigo.matchesPhone(phone))
        for (phone in listOf("0756123456", "0", "", "+255")) assertFalse(phone, tigo.matchesPhone(phone))
        // A one-digit prefix with nothing after it in "06" is not counted as a match.
        assertFalse(NetworkDto(prefixes = listOf("6")).matchesPhone("06"))
    }

    @Test
    fun officeLocationsParseLooselyAndFormatWithAPoint() {
        // A comma works as the decimal separator, and inner spaces are dropped.
        assertEquals(OfficeLocation(-6.792354, 39.208328), OfficeLocation.parse(" -6,792354 ", "39.208 328"))
        assertEquals(OfficeLocation(0.0, 1.0), OfficeLocation.parse("0", "1"))
        // Rejected: both coordinates zero, latitude past 90, longitude past -180, blank,
        // non-numeric, NaN and Infinity.
        for ((lat, lng) in listOf("0" to "0", "90.5" to "1", "1" to "-181", "" to "1", "abc" to "1", "NaN" to "1", "1" to "Infinity")) {
            assertNull("$lat,$lng", OfficeLocation.parse(lat, lng))
        }
        // The default locale is restored in finally so that GERMANY, which writes decimals with a
        // comma, can't leak into other tests.
        val default = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            assertEquals("-6.800000", OfficeLocation.format(-6.8))
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun theFeeIsAddedForTheCustomerOrTakenFromTheShop() {
        // In each pair the two amounts differ by the same whole fee: 3 on 100 at 2.5% (2.5 rounded
        // up) and 49 on 1000 at 4.94% (49.4 rounded down).
        assertEquals(FeeExample(customerPays = 103, shopReceives = 100), feeExample(100, 2.5, PAYER_CUSTOMER))
        assertEquals(FeeExample(customerPays = 100, shopReceives = 97), feeExample(100, 2.5, PAYER_SHOP))
        assertEquals(FeeExample(customerPays = 1049, shopReceives = 1000), feeExample(1000, 4.94, PAYER_CUSTOMER))
        assertEquals(FeeExample(customerPays = 1000, shopReceives = 951), feeExample(1000, 4.94, PAYER_SHOP))
    }
}
