/*
 * Hashes a key together with the current ten-second time count into a six-byte code, then feeds
 * data through CodecUtils.xorBytes once per code byte.
 */
package com.pelveno.util1

import android.util.Log

import java.io.ByteArrayOutputStream

import net.belrerix.pki.Hash

/**
 * 密钥混淆器
 */
class KeyMixer() {

    //生成一次性密码OTP
    //使用当前时间生成一次性密码OTP，每10秒变化一次

    @Throws(Throwable::class)
    fun generateOtp(key: ByteArray): ByteArray {

        val hashinstence = Hash(16384)

        val bio = ByteArrayOutputStream()

        // 当前时间以10秒为单位转换成十进制字符串
        val Currentime = (System.currentTimeMillis() / 10000L).toString(10)

        val csCurrentime = Currentime.toByteArray()//转成字节数组

        val otp = ByteArray(6)

        bio.write(key)
        bio.write(csCurrentime)

        hashinstence.update(bio.toByteArray())


        val dtmpbuf = hashinstence.doFinal()


        // otp[i] is the byte-wrapped sum of dtmpbuf[l] over each l in 1..6 divisible by i+1:
        // otp[0] takes bytes 1 to 6, otp[1] bytes 2, 4 and 6, otp[5] only byte 6, and any i of 6
        // or more adds nothing.
        for (i in 0..dtmpbuf.lastIndex) {



            for (l in 1..6) {

                if ((l % (i + 1)) == 0) {

                    otp[i] = (otp[i] + dtmpbuf[l]).toByte()

                }


            }

        }
        Log.d("OTP:", "OTP size =")

        Log.d("OTP:", otp.size.toString())

        return otp
    }


    /**
     * 用OTP的每个字节依次变换data，得到动态密钥；OTP每隔10s变换
     */
    fun applyOtp(otp: ByteArray, data: ByteArray): ByteArray {

        var key = data

        // Each call's output is the next call's input, so code bytes apply in array order; an
        // empty otp returns data unchanged.
        for (i in otp) {
            key = CodecUtils.xorBytes(i.toInt(), key)

        }

        return key
    }


    //先处理otp，再用OTP的每个字节依次变换data
    fun applyOtpChecked(otp: ByteArray, data: ByteArray): ByteArray {
        checkNotNull(otp)

        var key = data


        for (i in otp) {
            key = CodecUtils.xorBytes(i.toInt(), key)
        }

        return key

    }


}
