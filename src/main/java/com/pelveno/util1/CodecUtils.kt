package com.pelveno.util1

import android.content.Context
import android.util.Log

object CodecUtils {

    /** A copy of b with every byte XORed with the low byte of v. */
    fun xorBytes(v: Int, b: ByteArray): ByteArray {
        val out = ByteArray(b.size)
        for (i in b.indices) {
            out[i] = (b[i].toInt() xor v).toByte()
        }
        return out
    }

    fun getFirstInstallTime(context: Context): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    }

    fun getAppTag(context: Context): String? {
        return context.packageName
    }

    /**
     * Labels name key store aliases that are XORed with a character below 0x80, so only ASCII
     * labels come back unchanged.
     */
    fun isValidLabel(label: String?): Boolean {
        if (label.isNullOrEmpty()) {
            return false
        }
        return label.all { it.code in 0x20..0x7E }
    }

    /** A character from 1 to 0x7F chosen by n. */
    fun getCharAt(n: Int): Char {
        return (Math.floorMod(n, 0x7F) + 1).toChar()
    }

    fun printBytes(bytes: ByteArray) {
        val sb = StringBuilder()
        for (b in bytes) {
            sb.append(String.format("%02x", b))
        }
        Log.d("CodecUtils", sb.toString())
    }

    /** Cuts bytes into blocks of n bytes; the last one may be shorter. */
    fun splitBlocks(n: Int, bytes: ByteArray): List<ByteArray> {
        val list = ArrayList<ByteArray>()
        var i = 0
        while (i < bytes.size) {
            list.add(bytes.copyOfRange(i, Math.min(i + n, bytes.size)))
            i += n
        }
        return list
    }

    /** Block i XORed with (i + count) % 255, as SecureDecryptor undoes it. */
    fun encodeBlocks(blocks: List<ByteArray>): List<ByteArray> {
        val ret = ArrayList<ByteArray>()
        for (i in blocks.indices) {
            ret.add(xorBytes((i + blocks.size) % 255, blocks[i]))
        }
        return ret
    }
}
