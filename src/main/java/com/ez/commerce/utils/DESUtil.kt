/*
 * Encrypts and decrypts strings with DES in ECB mode with PKCS5 padding, using a fixed key held by
 * the object, and exchanges the ciphertext as Base64 text. The public string methods derive an
 * 8-byte key, convert text with the platform default charset and pass the bytes to the private
 * cipher helpers. Any failure is logged and becomes null.
 */
package com.ez.commerce.utils

import org.apache.commons.codec.binary.Base64
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

internal object DESUtil {
    private const val TAG = "DESUtil"
    private const val DES_ECB_ENCRYPTION_ALGORITHM = "DES/ECB/PKCS5Padding"
    /**
     * Decoded from Base64 once, when the object is initialised.
     */
    private val key = String(Base64.decodeBase64("ZW5pcnNvdXY="))
    private fun getKeyBytes(input: ByteArray): ByteArray {
        // DES needs exactly 8 key bytes, so longer input is truncated and shorter input is
        // zero-padded. For example, 6 bytes gain two zero bytes.
        return input.copyOf(8)
    }

    private fun getKey(key: ByteArray): Key =
        SecretKeySpec(key, "DES")

    @Throws(
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
        InvalidKeyException::class,
        IllegalBlockSizeException::class,
        BadPaddingException::class
    )
    private fun encrypt(data: ByteArray?, key: ByteArray?): ByteArray {
        // Null arguments throw IllegalArgumentException before any cipher is created.
        requireNotNull(data) { "Specified data must not be null" }
        requireNotNull(key) { "Specified key must not be null" }
        // A new Cipher is created on every call, so no cipher state carries over between calls.
        val cipher = Cipher.getInstance(DES_ECB_ENCRYPTION_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, getKey(key))
        return cipher.doFinal(data)
    }

    @Throws(
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
        InvalidKeyException::class,
        IllegalBlockSizeException::class,
        BadPaddingException::class
    )
    private fun decrypt(data: ByteArray, key: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(DES_ECB_ENCRYPTION_ALGORITHM)
        cipher.init(Cipher.DECRYPT_MODE, getKey(key))
        return cipher.doFinal(data)
    }

    fun decrypt(src: String): String? {
        try {
            val keyBytes = getKeyBytes(key.toByteArray(Charset.defaultCharset()))
            // Decoding or padding errors from bad input are caught below and give null.
            val data = Base64.decodeBase64(src)
            val decrypted = decrypt(data, keyBytes)
            return String(decrypted, Charset.defaultCharset())
        } catch (e: Exception) {
            // The input is logged with the error, and null tells the caller that decryption
            // failed.
            LogUtil.e(TAG, "decrypt error:$src", e)
            return null
        }
    }

    fun encrypt(src: String): String? {
        try {
            val keyBytes = getKeyBytes(key.toByteArray(Charset.defaultCharset()))
            val data: ByteArray = encrypt(src.toByteArray(Charset.defaultCharset()), keyBytes)
            // With chunking off and urlSafe on, commons-codec emits the URL-safe alphabet without
            // padding, and decodeBase64 accepts that form back.
            return String(Base64.encodeBase64(data, false, true), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            // The plaintext is not logged.
            LogUtil.e(TAG, "encrypt error", e)
            return null
        }
    }
}
