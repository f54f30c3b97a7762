/*
 * Decrypts a payload in stages. It derives a key and IV from the first-install time and
 * KeyMaterialBuilder material, decrypts with the library Cipher, and cuts the plaintext into
 * 16-byte blocks that are each transformed. Each block is then mapped to one character through
 * CodeTable, and the resulting string is padded to Base64 length and decoded. decryptPayload runs
 * these steps in that order and redoes derivation on every call, caching nothing between payloads.
 */
package com.pelveno.util1

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException

import net.belrerix.pki.Cipher
import net.belrerix.pki.Util
import net.belrerix.pki.crypto.android.api.Provider
import net.belrerix.pki.crypto.android.api.ProviderFactory
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
import net.belrerix.pki.encoding.asn1.pki.BelrerixHasher
import net.belrerix.pki.PkiException

class SecureDecryptor {
    private val TAGMD5_AES_ReConfus = "MD5_AES_ReConfus ===> "

    private val KEY_LEN = 32

    private val ITERATION_COUNT = 1001

    private val IV_LEN = 16

    private var appContext: Context

    private var engine: Provider = ProviderFactory.createProvider(2)

    constructor(context: Context) {
        appContext = context
        engine.attachContext(context)
    }

    //3 第三步：将乱码字符串P_str末尾进行处理，变换为标准Base64格式字符串P_base64。

    private fun padBase64(pstr: String): String {
        var pba = pstr
        // Adds '=' until the length is a multiple of four: length 10 becomes 12 with two signs,
        // while length 8 stays unchanged.
        if (pba.length % 4 > 0) {
            do {
                pba += "="
            } while (pba.length % 4 != 0)
        }
        return pba
    }//判断字符串长度Base64补等号

    // 第二步：从密码表中查找P = {C'(1)[1], C'(2)[2], ……C'(i)[i]}，拼接为字符串。

    @Throws(PkiException::class)
    private fun joinBlocks(cs: List<ByteArray>): String {
        // One character per block, so 3 blocks give a 3-character string.
        val ps = StringBuilder()
        for (c in cs) {
            ps.append(CodeTable.lookupChar(c))
        }
        return ps.toString()
    }

    //2. 第二步：使用AES解密算法，将密文C解密。结果记为C'

    @Throws(PackageManager.NameNotFoundException::class, IOException::class, PkiException::class)
    private fun aesDecrypt(key: ByteArray, srcDatas: ByteArray): ByteArray {
        val baos = ByteArrayOutputStream()
        // The cipher is freed in finally even when a step throws; the update and doFinal outputs
        // are concatenated in that order.
        val cipher = Cipher(41943040)
        try {
            cipher.setKey(key)
            cipher.setIV(genIV())
            cipher.setPadding(2)
            cipher.init(false)//解密
            baos.write(cipher.update(srcDatas))
            baos.write(cipher.doFinal())
            baos.flush()
            val out = baos.toByteArray()
            baos.close()
            return out
        } finally {
            cipher.free()
        }
    }

    //2. 第二步：将C切分为L/n块密文，每块n字节
    @Throws(IOException::class)
    private fun splitBlocks(src: ByteArray): List<ByteArray> {
        val ret: MutableList<ByteArray> = ArrayList()
        val n = 16
        val clist = CodecUtils.splitBlocks(n, src)
        val len = clist.size
        // Each block is transformed with (index + block count) mod 255: with 3 blocks the values
        // are 3, 4 and 5, and with 300 blocks block 0 gets 45.
        for (i in 0 until len) {
            val m = i + len
            ret.add(CodecUtils.xorBytes(m % 255, clist[i]))
        }
        return ret
    }

    //生成AES解密所需的IV
    @Throws(PackageManager.NameNotFoundException::class)
    private fun genIV(): ByteArray {
        // Uses the same inputs as genKey and only asks for IV_LEN bytes, so the IV changes only
        // when the install time or the key material changes.
        return Util.pkcs5PBKDF2(
            16384,
            getMarkDatas(),
            KeyMaterialBuilder(appContext).buildKeyMaterial(),
            ITERATION_COUNT,
            IV_LEN
        )
    }

    //生成AES解密所需的密钥key
    @Throws(PackageManager.NameNotFoundException::class)
    private fun genKey(): ByteArray {
        return Util.pkcs5PBKDF2(
            16384,
            getMarkDatas(),
            KeyMaterialBuilder(appContext).buildKeyMaterial(),
            ITERATION_COUNT,
            KEY_LEN
        )
    }

    //对该应用卸载重装的标志进行计算，产生实际的输入材料MarkData
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getMarkDatas(): ByteArray {
        // The install time's decimal string is digested with the library hasher, which is freed
        // after use; the digest is the first data input to both derivations.
        val latTime = CodecUtils.getFirstInstallTime(appContext).toString()
        val ds = latTime.toByteArray()
        val snf = BelrerixHasher()
        snf.init(AlgorithmIdentifier("1.3.14.3.2.26", null))
        snf.update(ds, 0, ds.size)
        val dg = snf.digest()
        snf.free()
        return dg
    }

    fun release() {

    }

    //解密密文C，得到Base64解码后的结果
    @Throws(PackageManager.NameNotFoundException::class, IOException::class, PkiException::class)
    fun decryptPayload(C: ByteArray): ByteArray {

        val key = genKey()

        val p = aesDecrypt(key, C)

        //将解密结果切分为块
        val clist = splitBlocks(p)


        val pstr = joinBlocks(clist)

        Log.d(TAGMD5_AES_ReConfus, "去掉Pbase64末尾的“=”，记为字符串Pstr")
        //获得字符串

        val pbase64str = padBase64(pstr)

        Log.d(TAGMD5_AES_ReConfus, "取得用户密码非对称加密后结果P，进行Base64编码，Pbase64")
        //base64编码后的字符串，进行处理完，成为没有乱码的标准base64格式

        val enc = Base64.decode(pbase64str, Base64.NO_WRAP)

        // Android's Base64.decode throws IllegalArgumentException when the padded string is not
        // valid Base64.
        return enc
    }

}
