package com.elnetia.mopshop.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.elnetia.mopshop.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Takes a picture with the camera app and hands the text of the QR code in it to [onScanned]. A
 * picture without a readable code, or none at all, leaves the dialog open to take another;
 * [onDismiss] closes it.
 */
@Composable
internal fun PickupScannerDialog(onScanned: (String) -> Unit, onDismiss: () -> Unit) {
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { picture ->
        picture?.let(::decodeQr)?.let(onScanned)
    }
    // A device without a camera app has nothing to open; the dialog then just stays.
    val takePicture = { runCatching { camera.launch(null) } }
    // The camera opens once when the dialog first shows; the saved flag keeps a recreated
    // activity from opening it a second time.
    var opened by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (!opened) {
            opened = true
            takePicture()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.pickup_scan)) },
        text = { Text(stringResource(R.string.pickup_scan_aim)) },
        confirmButton = { TextButton(onClick = { takePicture() }) { Text(stringResource(R.string.pickup_scan)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/** The text of the QR code in [picture], or null when none can be read. */
private fun decodeQr(picture: Bitmap): String? {
    val pixels = IntArray(picture.width * picture.height)
    picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
    return runCatching { QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text }.getOrNull()
}
