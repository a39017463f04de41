/*
 * Encrypts request text and decrypts response text with one RSA public key. The key is parsed
 * lazily from the Base64 X.509 material that RsaPublicKey() returns. Both directions share
 * doFinalInBlocks, which feeds the input to the cipher in fixed-size chunks and concatenates each
 * chunk's output.
 */
package com.galravex.telribex.util

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * 接口参数与返回数据的 RSA 加解密（平台公钥，分段处理）。
 * 加密：明文按 密钥长度-11 字节分段加密后整体 Base64；解密：Base64 解码后按密钥长度分段解密。
 */
object EncryptUtils {

    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"

    private val publicKey: RSAPublicKey by lazy {
        val keyBytes = Base64.decode(RsaPublicKey(), Base64.NO_WRAP)
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes)) as RSAPublicKey
    }

    /**
     * The modulus length in bytes, rounded up. For example, a 2048-bit modulus gives (2048 + 7) /
     * 8 = 256.
     */
    private fun keySize(): Int = (publicKey.modulus.bitLength() + 7) / 8

    fun encrypt(data: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // PKCS#1 v1.5 padding takes 11 bytes, so a 256-byte key holds at most 245 plaintext bytes
        // per chunk. For example, 300 UTF-8 bytes become chunks of 245 and 55, giving 512
        // ciphertext bytes.
        val out = doFinalInBlocks(cipher, data.toByteArray(Charsets.UTF_8), keySize() - 11)
        return Base64.encodeToString(out, Base64.NO_WRAP)
    }

    fun decrypt(data: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, publicKey)
        // Each ciphertext block is exactly one key size long, so the decoded input is cut at that
        // size.
        val out = doFinalInBlocks(cipher, Base64.decode(data, Base64.DEFAULT), keySize())
        return String(out, Charsets.UTF_8)
    }

    private fun doFinalInBlocks(cipher: Cipher, input: ByteArray, blockSize: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var offset = 0
        // Empty input skips the loop and yields an empty array. doFinal returns the cipher to its
        // initialised state, so one instance handles every chunk.
        while (offset < input.size) {
            val len = minOf(blockSize, input.size - offset)
            out.write(cipher.doFinal(input, offset, len))
            offset += len
        }
        return out.toByteArray()
    }
}
