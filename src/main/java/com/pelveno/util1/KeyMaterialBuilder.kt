/*
 * Builds install-bound key material by hashing four inputs, each with the digest named by OID
 * 1.3.14.3.2.26 (SHA-1). The inputs are the app tag from CodecUtils, a fixed salt string, the
 * Android ID and the InstallationId value. buildKeyMaterial concatenates the four digests in a
 * fixed order. PasswordCipher uses the result as its PBKDF2 salt. The output depends only on those
 * four inputs, so it repeats while they stay the same.
 */
package com.pelveno.util1

import android.content.Context
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier
import net.belrerix.pki.encoding.asn1.pki.BelrerixHasher

class KeyMaterialBuilder(private var context: Context) {
    /**
     * Parts are appended without separators or length prefixes, and the buffer is pre-sized to
     * their total. For example, four 20-byte SHA-1 digests make 80 bytes.
     */
    private fun concatParts(
        hashedPackageName: ByteArray,
        hashedSalt: ByteArray,
        hashedAndroidId: ByteArray,
        hashedInstallId: ByteArray
    ): ByteArray {
        val out = ByteArrayOutputStream(
            hashedPackageName.size + hashedSalt.size + hashedAndroidId.size + hashedInstallId.size
        )
        out.write(hashedPackageName)
        out.write(hashedSalt)
        out.write(hashedAndroidId)
        out.write(hashedInstallId)
        out.flush()
        return out.toByteArray()
    }

    private fun hashPackageName(): ByteArray {
        val packageName: String = CodecUtils.getAppTag(context)!!
        val bytes: ByteArray = packageName.toByteArray(Charset.forName("utf-8"))
        val h: BelrerixHasher = BelrerixHasher()
        h.init(AlgorithmIdentifier("1.3.14.3.2.26",null))
        h.update(bytes,0,bytes.size)
        val result:ByteArray=h.digest()
        // Releases the hasher after the digest is taken. Each hash helper follows the same init,
        // update, digest, free sequence.
        h.free()
        return result
    }

    private fun hashSalt():ByteArray{
        val salt:String="acme"
        val bytes: ByteArray = salt.toByteArray(Charset.forName("utf-8"))
        val h: BelrerixHasher = BelrerixHasher()
        h.init(AlgorithmIdentifier("1.3.14.3.2.26",null))
        h.update(bytes,0,bytes.size)
        val result:ByteArray=h.digest()
        h.free()
        return result
    }

    private fun hashAndroidId():ByteArray{
        val androidID:String=getAndroidId()
        val bytes: ByteArray = androidID.toByteArray(Charset.forName("utf-8"))
        val h: BelrerixHasher = BelrerixHasher()
        h.init(AlgorithmIdentifier("1.3.14.3.2.26",null))
        h.update(bytes,0,bytes.size)
        val result:ByteArray=h.digest()
        h.free()
        return result
    }

    private fun getAndroidId(): String {
        val android_id: String = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
        return android_id
    }

    private fun hashInstallId():ByteArray{
        val InstallId:String=InstallationId.getId(context)
        val bytes: ByteArray = InstallId.toByteArray(Charset.forName("utf-8"))
        val h: BelrerixHasher = BelrerixHasher()
        h.init(AlgorithmIdentifier("1.3.14.3.2.26",null))
        h.update(bytes,0,bytes.size)
        val result:ByteArray=h.digest()
        h.free()
        return result
    }


    /**
     * Changing the order or any input changes the material, and with it the key PasswordCipher
     * derives. The key for data encrypted earlier could then no longer be reproduced.
     */
    fun buildKeyMaterial(): ByteArray {
        val hashedPackageName: ByteArray = hashPackageName()
        val hashedSalt: ByteArray = hashSalt()
        val hashedAndroidId: ByteArray = hashAndroidId()
        val hashedInstallId: ByteArray = hashInstallId()

        return concatParts(
            hashedPackageName,
            hashedSalt,
            hashedAndroidId,
            hashedInstallId
        )
    }
}
