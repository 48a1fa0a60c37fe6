/*
 * Signs in through the sign-in screen against ShopRule's server and checks that the home title is
 * shown.
 */
package com.elnetia.mopshop

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val shop = ShopRule()

    @Test
    fun signInLandsOnTheHomeTabWithTheShopsName() {
        shop.signIn()
        assertTrue(shop.shows(shop.text(R.string.title_home)))
    }
}
