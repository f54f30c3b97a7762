/*
 * Turns a byte array into a device-bound ciphertext. encryptPassword Base64-encodes the input,
 * drops trailing '=' and hashes each remaining character separately. It passes the digests through
 * CodecUtils.encodeBlocks, concatenates the result and encrypts it with a Cipher keyed by
 * deriveKey. Key and IV both come from PBKDF2-SHA256 over the SHA-1 of the first install time,
 * salted with KeyMaterialBuilder output. They are recomputed on every call rather than stored.
 */
package com.pelveno.util1

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.ArrayList
import net.belrerix.pki.Cipher
import net.belrerix.pki.Hash
import net.belrerix.pki.Util
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
import net.belrerix.pki.encoding.asn1.pki.BelrerixHasher

class PasswordCipher(private var context: Context) {
    private val tag: String = "MD5_AES_Confusion ===> "
    private val keyLength = 256 /8// AES-256，长度32字节。
    private val ivLength = 128 /8// 初始向量，长度16字节。
    private val iterations = 1001 // 密钥派生叠代次数
    private var provider: net.belrerix.pki.crypto.android.api.Provider

    init {
        provider = net.belrerix.pki.crypto.android.api.ProviderFactory.createProvider(2)
        provider.attachContext(context)
    }

    private fun concatBytes(byteList: List<ByteArray>): ByteArray {
        // Sizes the buffer as the block count times the first block's length, which fits exactly
        // when all blocks are equal. An empty list throws at byteList[0], so callers must pass at
        // least one block.
        val totalLength = byteList.size * byteList[0]!!.size
        val outputStream = ByteArrayOutputStream(totalLength)
        for (b in byteList) {
            outputStream.write(b)
            outputStream.flush()
        }
        return outputStream.toByteArray()
    }

    private fun encrypt(key: ByteArray, P: ByteArray): ByteArray {
        val cipher = Cipher(41943040)
        val outputStream = ByteArrayOutputStream()
        cipher.setKey(key)
        // The IV is derived fresh from the same password and salt as the key. As a result, the
        // same plaintext on the same installation always yields the same ciphertext.
        val iv: ByteArray = deriveIv()
        cipher.setIV(iv)
        cipher.setPadding(2)
        cipher.init(true)
        // The output of update and doFinal is concatenated; doFinal emits whatever the cipher
        // still holds buffered.
        var c = cipher.update(P, 0, P.size)
        outputStream.write(c)
        outputStream.flush()
        c = cipher.doFinal()
        outputStream.write(c)
        outputStream.flush()
        val result = outputStream.toByteArray()
        outputStream.close()
        cipher.free()
        return result
    }

    private fun stripPadding(str: String): String {
        val sb = StringBuilder(str)
        // Removes every trailing '=', so "QQ==" becomes "QQ". The string must contain some other
        // character, since last() throws once the builder is empty.
        while ((sb.last() == '=')) {
            sb.deleteCharAt(sb.lastIndex)
        }
        return sb.toString()
    }

    private fun deriveKey(): ByteArray {
        val saltprovider = KeyMaterialBuilder(context)
        val key: ByteArray = Util.pkcs5PBKDF2(
            Hash.SHA256,
            deviceSecret,
            saltprovider.buildKeyMaterial(),
            iterations,
            keyLength
        )
        return key
    }

    private fun deriveIv(): ByteArray {
        val saltprovider = KeyMaterialBuilder(context)
        val IV: ByteArray = Util.pkcs5PBKDF2(
            Hash.SHA256,
            deviceSecret,
            saltprovider.buildKeyMaterial(),
            iterations,
            ivLength
        )
        return IV
    }

    // 首次安装时间的SHA-1摘要，作为密钥派生口令
    private val deviceSecret: ByteArray
        get() {
            val InstallerId: String = CodecUtils.getFirstInstallTime(context).toString()
            val bytes: ByteArray = InstallerId.toByteArray(Charset.forName("utf-8"))
            val h: BelrerixHasher = BelrerixHasher()
            h.init(AlgorithmIdentifier("1.3.14.3.2.26", null))
            h.update(bytes,0,bytes.size)
            val result:ByteArray=h.digest()
            h.free()
            return result
        }

    // 对每个字符分别求MD5摘要
    fun splitToHashes(Pstr: String): MutableList<ByteArray> {
        val h: BelrerixHasher = BelrerixHasher()
        val n = Pstr.length
        val charArray: CharArray = Pstr.toCharArray()
        val byteList: MutableList<ByteArray> = ArrayList<ByteArray>()
        for (ch in charArray) {
            // The hasher is re-initialized for each character, so every digest covers exactly one
            // byte; "QUJD" yields four digests.
            h.init(AlgorithmIdentifier("1.2.840.113549.2.5", null))
            var c: ByteArray = ByteArray(1)
            // Only the low 8 bits of each char are hashed. That covers Base64 text, since all its
            // characters are ASCII.
            c[0] = ch.code.toByte()
            h.update(c,0,1)
            val result:ByteArray=h.digest()
            byteList.add(result)
        }
        h.free()
        return byteList
    }

    fun release() {
    }

    fun encryptPassword(P: ByteArray): ByteArray {
        val Pbase64: String = Base64.encodeToString(P, Base64.NO_WRAP)
        Log.d(
            tag,
            "取得用户密码非对称加密后结果P，进行Base64编码，Pbase64，\n 结果："
        )
        val Pstr: String = stripPadding(Pbase64)
        Log.d(
            tag,
            "去掉Pbase64末尾的“=”，记为字符串Pstr，\n 结果："
        )
        // For example, the 1-byte input 0x41 encodes to "QQ==" and is stripped to "QQ". That gives
        // n = 2 and two per-character digests.
        val n: Int = Pstr.length
        Log.d(
            tag,
            "字符串长度记为，\n n =" + n
        )
        val byteList: MutableList<ByteArray> = splitToHashes(Pstr)
        val m: Int = byteList.size
        Log.d(
            tag,
            "byteA长度记为，\n " + m
        )
        val xorByteA: List<ByteArray> = CodecUtils.encodeBlocks(byteList)
        val k: Int = xorByteA.size
        Log.d(
            tag,
            "xorByteA长度记为，\n $k"
        )
        val Psec: ByteArray = concatBytes(xorByteA)
        Log.d(
            tag,
            "Psec长度记为，\n $k"
        )
        val Keytext: ByteArray = deriveKey()
        val C: ByteArray = encrypt(Keytext, Psec)
        return C
    }
}
