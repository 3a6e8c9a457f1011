/*
 * Recovers data that was RSA-encrypted with a private key by applying the public key, encrypts and
 * decrypts with AES-128-CBC as lowercase hex, computes MD5 digests of strings and files, and turns
 * request maps into JSON text. RSA recovery tries the BouncyCastle PKCS#1 engine first. If that
 * fails, it falls back to a manual modPow whose result is fixed to the modulus width and stripped
 * by the padding helpers. The only shared state is one Gson instance.
 */
package com.vellaren.client.network

import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.encodings.PKCS1Encoding
import org.bouncycastle.crypto.engines.RSABlindedEngine
import org.bouncycastle.crypto.util.PublicKeyFactory
import org.json.JSONArray
import org.json.JSONObject

object ApiCrypto {

    private const val TAG = "ApiEncOrDec"
    private val gson = Gson()

    /**
     * 用公钥还原 RSA 私钥加密的数据（m = c^e mod n，去除 PKCS1 v1.5 填充）。
     *
     * 返回明文的 Base64 文本；失败返回空串。
     */
    fun rsaDecrypt(cipherText: String, publicKey: String, label: String): String {
        val ctBytes = decodeBase64(cipherText) ?: run {
            Log.e(TAG, "$label base64解码失败")
            return ""
        }
        val pubBytes = decodeBase64(publicKey) ?: run {
            Log.e(TAG, "$label 公钥base64解码失败")
            return ""
        }

        // 优先 BouncyCastle PKCS1 解密，失败时退回手动 modPow 并去填充
        val plainBytes = rsaDecryptByBcEngine(ctBytes, pubBytes, label)
            ?: rsaDecryptByJca(ctBytes, pubBytes, label)

        if (plainBytes == null || plainBytes.isEmpty()) {
            Log.e(TAG, "$label RSA解密失败")
            return ""
        }

        // The recovered bytes are returned as Base64 text. ApiEncOrDec uses this text directly as
        // key material.
        val result = Base64.encodeToString(plainBytes, Base64.NO_WRAP)
        Log.d(TAG, "$label plainBytes=${plainBytes.size}")
        return result
    }

    /**
     * Parses the key as X.509 SubjectPublicKeyInfo and runs PKCS#1 decoding with init(false),
     * which checks and removes type-1 padding. Any error returns null, so the JCA path runs next.
     */
    private fun rsaDecryptByBcEngine(data: ByteArray, pubKeyBytes: ByteArray, label: String): ByteArray? {
        return try {
            val pubKey = PublicKeyFactory.createKey(pubKeyBytes)
            val cipher = PKCS1Encoding(RSABlindedEngine()).apply { init(false, pubKey) }
            cipher.processBlock(data, 0, data.size)
        } catch (e: Exception) {
            Log.e(TAG, "$label BC Engine失败: ${e.message}")
            null
        }
    }

    private fun rsaDecryptByJca(data: ByteArray, pubKeyBytes: ByteArray, label: String): ByteArray? {
        return try {
            val pubKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(pubKeyBytes)) as RSAPublicKey
            // This is the modulus length in bytes, rounded up: a 2048-bit modulus gives (2048 + 7)
            // / 8 = 256.
            val modulusLen = (pubKey.modulus.bitLength() + 7) / 8
            // Shorter cipher text, say 255 bytes against 256, is left-padded with zeros. A longer
            // one makes the copy throw, and the catch returns null.
            val fixedData = if (data.size != modulusLen) {
                ByteArray(modulusLen).also {
                    System.arraycopy(data, 0, it, modulusLen - data.size, data.size)
                }
            } else data

            val c = BigInteger(1, fixedData)
            val m = c.modPow(pubKey.publicExponent, pubKey.modulus)
            // toByteArray drops leading zeros and may add a sign byte, so its length can be below
            // modulusLen or one above it.
            val raw = m.toByteArray()
            val block = toFixedBlock(raw, modulusLen)
            // Tries the 00 01 FF.. 00 layout first, then the same layout without the leading zero.
            stripPkcs1(block) ?: stripPkcs1NoLeadingZero(block)
        } catch (e: Exception) {
            Log.e(TAG, "$label JCA RSA失败: ${e.message}")
            null
        }
    }

    private fun decodeBase64(text: String): ByteArray? {
        val cleaned = text.replace("\\s".toRegex(), "")
        return try {
            Base64.decode(cleaned, Base64.DEFAULT)
        } catch (e: Exception) {
            try {
                Base64.decode(cleaned, Base64.NO_WRAP)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Right-aligns raw in a blockSize array. With blockSize 256, a 257-byte value keeps its last
     * 256 bytes, and a 255-byte value gets one leading zero byte.
     */
    private fun toFixedBlock(raw: ByteArray, blockSize: Int): ByteArray {
        val trimmed = if (raw.size > blockSize) raw.copyOfRange(raw.size - blockSize, raw.size) else raw
        return ByteArray(blockSize).also {
            System.arraycopy(trimmed, 0, it, blockSize - trimmed.size, trimmed.size)
        }
    }

    /**
     * Requires at least 11 bytes and a 00 01 header. The variant below needs only 10 bytes because
     * it has no leading zero.
     */
    private fun stripPkcs1(block: ByteArray): ByteArray? {
        if (block.size < 11 || block[0].toInt() != 0x00 || block[1].toInt() != 0x01) return null
        return stripAfterPs(block, 2)
    }

    private fun stripPkcs1NoLeadingZero(block: ByteArray): ByteArray? {
        if (block.size < 10 || block[0].toInt() != 0x01) return null
        return stripAfterPs(block, 1)
    }

    /**
     * Skips 0xFF bytes from psStart, requires a 00 separator and returns the rest. For example, 00
     * 01 FF FF 00 41 42 read from index 2 gives 41 42. A missing separator, or nothing after it,
     * gives null.
     */
    private fun stripAfterPs(block: ByteArray, psStart: Int): ByteArray? {
        var i = psStart
        while (i < block.size && block[i] == 0xFF.toByte()) i++
        if (i >= block.size || block[i].toInt() != 0x00) return null
        i++
        if (i >= block.size) return null
        return block.copyOfRange(i, block.size)
    }

    // ---- AES-128-CBC PKCS5Padding ----

    fun aesEncrypt(plain: String, key: String, iv: String): String {
        val result = aesCrypt(plain.toByteArray(Charsets.UTF_8), key, iv, Cipher.ENCRYPT_MODE)
            ?: return ""
        return bytesToHex(result)
    }

    fun aesDecrypt(hex: String, key: String, iv: String): String {
        val data = hexToBytes(hex) ?: return ""
        val result = aesCrypt(data, key, iv, Cipher.DECRYPT_MODE) ?: return ""
        return result.toString(Charsets.UTF_8)
    }

    private fun aesCrypt(input: ByteArray, key: String, iv: String, mode: Int): ByteArray? {
        return try {
            // Key and IV are the UTF-8 bytes of the strings, cut or zero-padded to 16, so AES-128
            // is always used. Base64 text is taken as characters, not decoded.
            val keyBytes = key.toByteArray(Charsets.UTF_8).copyOf(16)
            val ivBytes = iv.toByteArray(Charsets.UTF_8).copyOf(16)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(mode, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(ivBytes))
            // Decrypting with a wrong key or corrupted data usually fails the PKCS5 padding check
            // and throws. That becomes null here and an empty string in the callers.
            cipher.doFinal(input)
        } catch (_: Exception) {
            null
        }
    }

    // ---- MD5 (报文 m5 校验) ----

    fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        // %02x formats each byte as two lowercase hex digits, 32 in all. Locale.US keeps the
        // digits ASCII.
        return digest.joinToString("") { "%02x".format(Locale.US, it) }
    }

    fun streamFileMd5(file: File): String? {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            // Hashes the file in 1 MB chunks so it is never held in memory whole. use closes the
            // stream even on error.
            FileInputStream(file).use { stream ->
                val buffer = ByteArray(1024 * 1024)
                var len: Int
                while (stream.read(buffer).also { len = it } > 0) {
                    digest.update(buffer, 0, len)
                }
            }
            digest.digest().joinToString("") { "%02x".format(Locale.US, it) }
        } catch (_: Exception) {
            // A missing or unreadable file gives null.
            null
        }
    }

    /** CBC 加密前的明文 JSON 字符串。 */
    fun mapToJson(params: Map<String, Any?>): String = gson.toJson(params)

    /** 把请求体转为 JSON 字符串，嵌套 Map 展开为 JSONObject。 */
    @Suppress("UNCHECKED_CAST")
    fun requestBodyToJson(body: Map<String, Any?>): String {
        val root = JSONObject()
        // JSONObject, JSONArray and other values go straight to put. A null value leaves its key
        // out, because JSONObject.put removes the key for null.
        for ((key, value) in body) {
            when (value) {
                is JSONObject -> root.put(key, value)
                is Map<*, *> -> {
                    // Only one level of nesting is expanded: the nested map's own values are put
                    // unchanged.
                    val nested = JSONObject()
                    for ((nestedKey, nestedValue) in value as Map<String, Any?>) {
                        nested.put(nestedKey, nestedValue)
                    }
                    root.put(key, nested)
                }
                is JSONArray -> root.put(key, value)
                else -> root.put(key, value)
            }
        }
        return root.toString()
    }

    /**
     * Masking to 0..255 turns -1 into ff, and padStart turns 10 into 0a.
     */
    private fun bytesToHex(data: ByteArray): String {
        return data.joinToString("") { byte ->
            val value = byte.toInt() and 0xFF
            value.toString(16).padStart(2, '0')
        }
    }

    /**
     * Trims whitespace and parses each character pair as one byte, so "0aff" gives 0x0a, 0xff.
     * Empty input gives null.
     */
    private fun hexToBytes(hex: String): ByteArray? {
        if (hex.isEmpty()) return null
        val clean = hex.trim()
        val evenLen = if (clean.length % 2 == 0) clean.length else clean.length + 1
        val result = ByteArray(evenLen / 2)
        var i = 0
        var j = if (clean.length % 2 == 0) 0 else 1
        while (i < result.size) {
            result[i++] = Integer.parseInt(clean.substring(j, j + 2), 16).toByte()
            j += 2
        }
        return result
    }
}
