/*
 * Encrypts text by XORing its UTF-8 bytes with the key repeated cyclically, then Base64-encoding
 * the result, and decrypt reverses both steps. With an empty key, empty input, malformed Base64 or
 * any exception, both methods return their input unchanged instead of throwing, and they log the
 * empty-key and error cases.
 */
package crypto.xor

import android.util.Base64
import com.ez.commerce.utils.LogUtil
import kotlin.text.Charsets

// Repeating-key XOR cipher; the ciphertext is carried as Base64 without line wrapping.
class XorEncryptor(@JvmField val key: ByteArray) {

    fun encrypt(data: String): String {
        return try {
            if (key.isEmpty()) {
                LogUtil.e("XOREncryptor", "encrypt error: key is empty")
                data
            } else if (data.isEmpty()) {
                data
            } else {
                val bytes = data.toByteArray(Charsets.UTF_8)
                val encrypted = ByteArray(bytes.size)
                bytes.forEachIndexed { index, byte ->
                    encrypted[index] = (byte.toInt() xor key[index % key.size].toInt()).toByte()
                }
                Base64.encodeToString(encrypted, Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            LogUtil.e("XOREncryptor", "encrypt error", e)
            data
        }
    }

    fun decrypt(encryptedData: String): String {
        return try {
            if (key.isEmpty()) {
                LogUtil.e("XOREncryptor", "decrypt error: key is empty")
                encryptedData
            } else if (encryptedData.isEmpty()) {
                encryptedData
            } else {
                val encryptedBytes = try {
                    Base64.decode(encryptedData, Base64.NO_WRAP)
                } catch (e: IllegalArgumentException) {
                    LogUtil.e("XOREncryptor", "decrypt error: invalid base64 string")
                    // A non-local return from decrypt, so malformed Base64 yields the input
                    // exactly as given.
                    return encryptedData
                }
                val decrypted = ByteArray(encryptedBytes.size)
                encryptedBytes.forEachIndexed { index, byte ->
                    decrypted[index] = (byte.toInt() xor key[index % key.size].toInt()).toByte()
                }
                String(decrypted, Charsets.UTF_8)
            }
        } catch (e: Exception) {
            LogUtil.e("XOREncryptor", "decrypt error", e)
            encryptedData
        }
    }
}
