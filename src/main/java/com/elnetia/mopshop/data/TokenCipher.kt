package com.elnetia.mopshop.data

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Wraps the stored API token with AES-GCM. The random key is a file in the app's private storage,
 * which works on a device and under Robolectric alike (neither needs AndroidKeyStore). A wrapped
 * value is "v1:" + Base64(IV + ciphertext).
 */
object TokenCipher {
    private const val PREFIX = "v1:"
    private const val IV_BYTES = 12

    @Volatile private var keyFile: File? = null
    @Volatile private var key: SecretKeySpec? = null

    /** Points the cipher at [context]'s private storage; ShopStore calls it before any use. */
    @Synchronized
    fun init(context: Context) {
        val file = File(context.applicationContext.filesDir, "token.key")
        if (file != keyFile) {
            keyFile = file
            key = null
        }
    }

    @Synchronized
    private fun key(): SecretKeySpec = key ?: run {
        val file = checkNotNull(keyFile) { "TokenCipher.init was not called" }
        val bytes = if (file.length() == 32L) file.readBytes()
        else ByteArray(32).also { SecureRandom().nextBytes(it); file.writeBytes(it) }
        SecretKeySpec(bytes, "AES").also { key = it }
    }

    fun isWrapped(value: String): Boolean = value.startsWith(PREFIX)

    fun wrap(token: String): String {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        val sealed = iv + cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        return PREFIX + Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    /** The token inside [value], or null when it is not wrapped or can't be opened with this key. */
    fun unwrap(value: String): String? = runCatching {
        if (!isWrapped(value)) return null
        val sealed = Base64.decode(value.removePrefix(PREFIX), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed, 0, IV_BYTES))
        String(cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES), Charsets.UTF_8)
    }.getOrNull()
}
