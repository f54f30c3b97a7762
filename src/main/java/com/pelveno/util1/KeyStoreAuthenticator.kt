/*
 * Implements the KeyStoreManager contract using the device credential screen and the Android
 * keystore. authenticate stores a fresh UUID session id in shared preferences, launches the
 * confirm-credential screen and loads the keystore into a KeyStoreWrapper. encrypt, encrypt2,
 * decrypt and removeKeys all dereference that wrapper, and the encrypt and decrypt paths also use
 * the session id, so authenticate must run first. encrypt2 encrypts with the certificate's public
 * key and then masks the ciphertext with a KeyMixer pad derived from the session id; decrypt
 * removes that mask and then decrypts with the private key.
 */
package com.pelveno.util1

import android.app.KeyguardManager
import android.content.Context
import android.support.annotation.RequiresApi
import android.util.Log
import belrerix.secure.BelrerixPWDActivity
import java.nio.charset.Charset
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher

class KeyStoreAuthenticator : KeyStoreManager() {


    //设备是否设置了安全锁屏
    private fun isDeviceSecure(context: Context): Boolean {

        // Caches the KeyguardManager in the field; authenticate later dereferences keyguardManager
        // with !!, so it relies on this call having filled it.
        if (this.keyguardManager == null)
            this.keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return this.keyguardManager!!.isKeyguardSecure
    }

    //KeyStore是否有key
    override fun hasKey(label: String): Boolean {

        // Invalid labels return false before the wrapper is touched, so this path also works
        // before authenticate has created the wrapper.
        if (!CodecUtils.isValidLabel(label))
            return false

        return this.keyStoreWrapper!!.hasKey(label)
    }


    @RequiresApi(21)
    override fun authenticate(activity: BelrerixPWDActivity, purpose: LocalAuthLauncher.Purpose): Boolean {

        // The stored activity is later used by saveSessionId and by key generation in encrypt.
        this.activity = activity

        //生成随机的会话标识并保存
        saveSessionId()

        Log.d(tag, "Low security auth")
        // Without a secure lock screen there is no credential to confirm, so this returns false;
        // the session id has already been saved by this point.
        if (!isDeviceSecure(activity))
            return false

        //解锁验证方式的intent
        val intent = keyguardManager!!.createConfirmDeviceCredentialIntent("解锁验证", "正在进行解锁验证,请输入锁屏密码或指纹验证")

        // The user's answer comes back through the activity's onActivityResult, not here: this
        // method loads the keystore and returns true without waiting for it.
        this.activity!!.startActivityForResult(intent, 1911)

        //初始化keyStore
        val keyStore = KeyStore.getInstance(StringConstants.getString(StringConstants.StringKey.ANDROIDKEYSTORE))
        // The Android keystore provider takes no stream or password, so load(null) is how it is
        // initialised.
        keyStore.load(null)

        keyStoreWrapper = KeyStoreWrapper(keyStore)
        return true
    }


    @RequiresApi(19)
    override fun encrypt(source: String, label: String): ByteArray? {

        if (!keyStoreWrapper!!.updateLabels(label))
            return null

        keyStoreWrapper!!.hasKey(label)

        // Key generation needs the activity set by authenticate; a null result means no key, so
        // nothing is encrypted.
        if (keyStoreWrapper!!.generateKey(KeyStoreWrapper.LabelType.NORMAL, activity!!) == null)
            return null

        return encrypt2(source, label)
    }


    override fun decrypt(data: ByteArray, label: String): ByteArray? {

        if (!keyStoreWrapper!!.updateLabels(label))
            return null

        //先用会话密钥还原数据，再用私钥解密
        val keyMixer = KeyMixer()
        // The pad is derived from the session id's UTF-8 bytes, so decrypt only reverses encrypt2
        // if sessionId is the same one that was set when the data was encrypted; a later
        // authenticate call replaces it.
        val bytes = sessionId!!.toByteArray(Charset.forName("utf-8"))
        val bytes2 = keyMixer.generateOtp(bytes)
        val decryptData = keyMixer.applyOtp(bytes2, data)

        val keyEntry = keyStoreWrapper!!.getPrivateKeyEntry(KeyStoreWrapper.LabelType.NORMAL) ?: return null

        val mPrivateKey = keyEntry.privateKey

        val mCipher = Cipher.getInstance(StringConstants.getString(StringConstants.StringKey.RSA_ECB_PKCS1_PADDING))
        try {
            // Any failure during init or doFinal, such as a mismatched mask leaving bytes the
            // private key cannot decrypt, is printed and reported as null.
            mCipher.init(Cipher.DECRYPT_MODE, mPrivateKey)
            return mCipher.doFinal(decryptData)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }


    }

    /**
     * Refreshes the labels itself, so it can be called without going through encrypt, but it still
     * needs the wrapper and sessionId from authenticate.
     */
    fun encrypt2(source: String, label: String): ByteArray? {

        if (!keyStoreWrapper!!.updateLabels(label))
            return null

        val entry = keyStoreWrapper!!.getPrivateKeyEntry(KeyStoreWrapper.LabelType.NORMAL) ?: return null

        val certificate = entry.certificate
        val mPublicKey = certificate.publicKey

        val mCipher = Cipher.getInstance(StringConstants.getString(StringConstants.StringKey.RSA_ECB_PKCS1_PADDING))
        mCipher.init(Cipher.ENCRYPT_MODE, mPublicKey)


        val sourceBytes = source.toByteArray(Charset.defaultCharset())

        val result = mCipher.doFinal(sourceBytes)

        //公钥加密的结果再与会话密钥混合
        val keyMixer = KeyMixer()
        val bytes = sessionId!!.toByteArray(Charset.forName("utf-8"))
        val bytes2 = keyMixer.generateOtp(bytes)

        // The pad is applied after public-key encryption, which is why decrypt removes it before
        // using the private key.
        return keyMixer.applyOtp(bytes2, result)
    }

    override fun removeKeys(): Boolean {
        // Returns true whatever the wrapper does; reload refreshes the wrapper's view of the
        // keystore after the removal.
        keyStoreWrapper!!.removeBelrerixKeys()
        keyStoreWrapper!!.reload()
        return true
    }


    /**
     * Each call replaces both the field and the stored value under the ID key; LocalAuthLauncher's
     * AuthHandler deletes that same key from the same preferences file when the service reports it
     * is done.
     */
    protected fun saveSessionId() {
        val preferences = activity!!.getSharedPreferences("belrerix.secure.pwd.PWDBACKUP", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        this.sessionId = UUID.randomUUID().toString()
        editor.putString(StringConstants.getString(StringConstants.StringKey.ID), sessionId)
        editor.apply()
    }

    private var keyguardManager: KeyguardManager? = null

    private var keyStoreWrapper: KeyStoreWrapper? = null

    private var sessionId: String? = null

    private var activity: BelrerixPWDActivity? = null
}
