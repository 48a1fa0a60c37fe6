/*
 * Checks the two ways Shop Mode's pickup hands an order over: a typed code, and a QR code read
 * from a camera photo. Each test waits for the activity log's success line that names the
 * document, then checks the pickup status the server holds for the matching order.
 */
package com.elnetia.mopshop

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class PickupTest : OperatorSteps(withPrinter = false) {

    @Test
    fun aTypedPickupCodeHandsTheOrderOver() {
        shop.signIn()
        shop.type(shop.text(R.string.pickup_code_label), "MOP-7K2Q9A")
        tap(shop.text(R.string.pickup_confirm))
        shop.waitFor(shop.text(R.string.log_pickup_ok, "Assignment_1.pdf"))
        assertEquals("picked_up", order(201).pickupStatus)
    }

    @Test
    fun aScannedPickupQrCodeHandsTheOrderOver() {
        shadowOf(shop.app).grantPermissions(Manifest.permission.CAMERA)
        shop.signIn()
        tap(shop.text(R.string.pickup_scan))
        lateinit var camera: ShadowActivity.IntentForResult
        until { shadowOf(shop.compose.activity).nextStartedActivityForResult?.also { camera = it } != null }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val picture = qrPicture("MOP-3HX8PL")
        // Robolectric opens no camera, so the result is sent by hand to the registry under the
        // app's own request code. The bitmap goes in the "data" extra, where a thumbnail capture
        // puts it.
        shop.compose.activity.activityResultRegistry
            .dispatchResult(camera.requestCode, Activity.RESULT_OK, Intent().putExtra("data", picture))
        shop.waitFor(shop.text(R.string.log_pickup_ok, "Poster_A4.pdf"))
        assertEquals("picked_up", order(202).pickupStatus)
    }

    /** A camera picture holding just a QR code of [text]. */
    private fun qrPicture(text: String): Bitmap {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Fills pixels row by row: index it is column it % width of row it / width. For a width of
        // 240, index 241 is column 1 of row 1. Set modules are black and the rest white.
        val pixels = IntArray(code.width * code.height) { if (code[it % code.width, it / code.width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, code.width, code.height, Bitmap.Config.ARGB_8888)
    }
}
