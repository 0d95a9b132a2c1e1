package unnamed

import android.content.Context
import android.util.Base64
import com.squareup.moshi.JsonAdapter
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals the local files with AES-GCM under a key made once per install and kept in
 * noBackupFilesDir. A sealed payload is Base64 of the 12-byte IV followed by the ciphertext.
 */
class CipherEnvelopeCodec(private val context: Context) {

    companion object {
        private val keyLock = Any()
    }

    fun sealLocalPayload(json: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cipher.doFinal(json.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * Null when the payload does not open under this install's key or does not parse, so a
     * damaged file reads like a missing one.
     */
    fun <T> decryptAndParse(payload: String, adapter: JsonAdapter<T>): T? = try {
        val bytes = Base64.decode(payload, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 0, 12))
        adapter.fromJson(String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8))
    } catch (e: Exception) {
        null
    }

    private fun key(): SecretKey = synchronized(keyLock) {
        val file = File(context.noBackupFilesDir, "envelope.key")
        if (file.length() == 32L) return SecretKeySpec(file.readBytes(), "AES")
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        file.writeBytes(key.encoded)
        key
    }
}
