package com.pelveno.util1

import android.content.Context

interface CryptoProvider {
    @Throws(Exception::class)
    fun encrypt(data: ByteArray, context: Context): ByteArray?

    @Throws(Exception::class)
    fun decrypt(data: ByteArray, context: Context): ByteArray?
}
