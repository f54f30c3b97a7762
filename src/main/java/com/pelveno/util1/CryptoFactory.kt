package com.pelveno.util1

import android.content.Context

object CryptoFactory {

    /** The codec named by an AlgorithmType name; an unknown name throws IllegalArgumentException. */
    fun createProvider(algorithm: String): CryptoProvider {
        return when (AlgorithmType.valueOf(algorithm)) {
            AlgorithmType.MD5_AES_ANDROID -> object : CryptoProvider {
                override fun encrypt(data: ByteArray, context: Context): ByteArray? = PasswordCipher(context).encryptPassword(data)

                override fun decrypt(data: ByteArray, context: Context): ByteArray? = SecureDecryptor(context).decryptPayload(data)
            }
        }
    }
}
