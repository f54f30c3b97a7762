/*
 * Runs fingerprint authentication bound to an Android KeyStore RSA key, then encrypts and decrypts
 * strings for a saved label. authenticate records a fresh auth id, opens the keystore and reads
 * the saved label. It then schedules the prompt, handing it a decrypt cipher built from a private
 * key entry; the callback forwards each outcome to the handler as a message. encrypt makes a key,
 * encrypts with its certificate's public key and masks the result using the auth id, and decrypt
 * removes that mask and uses the prompt's cipher. authenticate must run first, since it sets the
 * activity, keyHelper, label and authId the others read.
 */
package com.pelveno.util1

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.os.Handler
import android.support.annotation.RequiresApi
import android.util.Log
import com.pelveno.util1.KeyStoreWrapper.LabelType
import com.pelveno.util1.LocalAuthLauncher.Purpose
import com.pelveno.util1.StringConstants.StringKey
import java.nio.charset.Charset
import java.security.KeyStore
import java.security.KeyStoreException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import javax.crypto.Cipher
import belrerix.secure.BelrerixPWDActivity

@RequiresApi(api = 23)
internal class FingerprintKeyStoreManager : KeyStoreManager() {
    /**
     * Set by authenticate and passed with !! to generateKey, so key generation throws if
     * authenticate has not run.
     */
    private var activity: BelrerixPWDActivity? = null
    private var authCallback: FingerprintManager.AuthenticationCallback? = null
    private var authId: String? = null
    private var encryptCipher: Cipher? = null
    private var decryptCipher: Cipher? = null
    /**
     * Used both to encrypt and to decrypt. With PKCS#1 v1.5 padding the plaintext may be at most
     * the modulus length minus 11 bytes, e.g. 245 bytes for a 2048-bit key.
     */
    private val transformation = "RSA/ECB/PKCS1Padding"
    private var handler: Handler? = null
    private var cancelSignal: CancellationSignal? = null
    private var keyHelper: KeyStoreWrapper? = null
    private var label: String? = null

    /**
     * Results go to handler as messages. When no handler is set they are dropped and only the
     * authenticated flag changes.
     */
    private inner class FingerprintCallback : FingerprintManager.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
            Log.d(tag, "onAuthenticationSucceeded")
            authenticated = true
            if (handler != null) {
                val message = handler!!.obtainMessage()
                message.what = MessageCodes.authSucceeded()
                handler!!.sendMessage(message)
            }
        }

        override fun onAuthenticationFailed() {
            authenticated = false
            Log.d(tag, "onAuthenticationFailed")
            if (handler != null) {
                val message = handler!!.obtainMessage()
                message.what = MessageCodes.authFailed()
                handler!!.sendMessage(message)
            }
        }

        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
            authenticated = false
            Log.d(tag, "onAuthenticationError")
            if (handler != null) {
                val message = handler!!.obtainMessage()
                message.what = MessageCodes.authError()
                handler!!.sendMessage(message)
            }
        }

        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
            if (handler != null) {
                val message = handler!!.obtainMessage()
                // what carries the platform help id itself rather than a MessageCodes value, so
                // the receiver gets the raw id.
                message.what = helpMsgId
                handler!!.sendMessage(message)
            }
        }
    }

    fun setCancelSignal(cancelSignal: CancellationSignal) {
        this.cancelSignal = cancelSignal
    }

    fun setHandler(handler: Handler?) {
        this.handler = handler
    }

    /**
     * Purpose ENCRYPTION makes sure a usable DUMMY key exists, regenerating it if needed, and uses
     * it. ANY uses DUMMY without that check, and every other purpose uses NORMAL. On an early null
     * return decryptCipher keeps its earlier value, and only encryptCipher is cleared.
     */
    private fun createCipher(transformation: String, purpose: Purpose, label: String): Cipher? {
        encryptCipher = null
        var key: LabelType = LabelType.NORMAL
        Log.d(tag, "Now change label,label = " + label)
        if (!keyHelper!!.updateLabels(label)) {
            return null
        }
        if (purpose === Purpose.ENCRYPTION) {
            if (!keyHelper!!.isDummyKeyUsable()) {
                keyHelper!!.removeDummyKeys()
                keyHelper!!.generateKey(LabelType.DUMMY, activity!!)
            }
            key = LabelType.DUMMY
        } else if (purpose == Purpose.ANY) {
            key = LabelType.DUMMY
        }
        val authEntry = keyHelper!!.getPrivateKeyEntry(key)
                ?: return null
        // This is the cipher the fingerprint prompt authorises, and decrypt uses it afterwards.
        decryptCipher = Cipher.getInstance(transformation)
        decryptCipher!!.init(Cipher.DECRYPT_MODE, authEntry.privateKey)
        return decryptCipher
    }

    /**
     * Returns true as soon as the task is scheduled, so a true result does not mean the prompt
     * actually started.
     */
    private fun startFingerprintAuth(purpose: Purpose, label: String?): Boolean {
        if (label == null) {
            return false
        }
        if (!CodecUtils.isValidLabel(label)) {
            return false
        }

        // The task runs once after 100 ms and cancels its own timer first so the timer thread
        // ends. createCipher and the authenticate call therefore run on that thread, not the
        // caller's.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                val fingerprintManager = mContext.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
                val cipher = createCipher(transformation, purpose, label)
                // A null cipher gives a null crypto object, so the prompt still runs but
                // authorises no key.
                val cryptoObject = cipher?.let { FingerprintManager.CryptoObject(it) }
                fingerprintManager.authenticate(cryptoObject, cancelSignal, 0, authCallback as FingerprintManager.AuthenticationCallback, handler)
                if (handler != null) {
                    val message = handler!!.obtainMessage()
                    // authStarted is sent only after the authenticate call has returned.
                    message.what = MessageCodes.authStarted()
                    handler!!.sendMessage(message)
                }
            }
        }, 100)
        return true
    }

    @Throws(KeyStoreException::class)
    override fun hasKey(label: String): Boolean {
        if (!CodecUtils.isValidLabel(label)) {
            return false
        }
        return keyHelper!!.hasKey(label)
    }

    override fun authenticate(activity: BelrerixPWDActivity, purpose: Purpose): Boolean {
        this.activity = activity
        // Runs before the hardware check, so a new id is stored even when this method returns
        // false.
        saveNewAuthId()
        val fingerprintManager = mContext.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        if (!fingerprintManager.isHardwareDetected || !fingerprintManager.hasEnrolledFingerprints()) {
            return false
        }
        // The keystore is reopened and the wrapper rebuilt on every authenticate call.
        val ks = KeyStore.getInstance(StringConstants.get(StringKey.ANDROIDKEYSTORE))
        ks.load(null)
        this.keyHelper = KeyStoreWrapper(ks)
        Log.d(tag, "Fingerprint auth")
        this.authenticated = false
        this.authCallback = FingerprintCallback()
        val preferences = activity.getSharedPreferences("belrerix.pwd", 0)
        // Read from a different preferences file than the auth id. If it is missing,
        // startFingerprintAuth returns false.
        this.label = preferences.getString(StringConstants.get(StringKey.LABEL), null)
        return startFingerprintAuth(purpose, this.label)
    }

    @Throws(Throwable::class)
    override fun encrypt(source: String, label: String): ByteArray? {
        return encryptWithNewKey(source, label)
    }

    @Throws(Throwable::class)
    override fun decrypt(data: ByteArray, label: String): ByteArray? {
        // Needs a cipher from createCipher, which is set only after a prompt has been scheduled.
        if (decryptCipher == null) {
            return null
        }
        // contains is a substring test, so a saved label "userA" also accepts "user".
        if (this.label != null && this.label!!.contains(label)) {
            // Remove the mask derived from the auth id before decrypting
            val mixer = KeyMixer()
            // authId is replaced on each authenticate call, and both masking steps read its
            // current value.
            val ss = mixer.generateOtp(authId!!.toByteArray(charset("utf-8")))
            val tt = mixer.applyOtp(ss, data)
            Log.d(tag, "otpConfuse Authid loaded")
            Log.d(tag, "otpConfuse data length :" + tt.size)
            try {
                return decryptCipher!!.doFinal(tt)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
        // On a label mismatch the cipher is cleared, so later decrypts return null until another
        // authentication.
        decryptCipher = null
        return null
    }

    @Throws(Throwable::class)
    fun encryptWithNewKey(source: String, label: String): ByteArray? {
        if (this.label == null) {
            return null
        }
        if (this.label!!.contains(label)) {
            // Selects the label inside keyHelper. A false result stops encryption with null.
            var res = keyHelper!!.updateLabels(label)
            if (!res) {
                return null
            }
            keyHelper!!.hasKey(label)
            // A NORMAL key is generated on every encrypt call, and its entry is read back right
            // after.
            keyHelper!!.generateKey(LabelType.NORMAL, activity!!)
            Log.d(tag, "Gen Entry Done,label=" + label)
            val entry = keyHelper!!.getPrivateKeyEntry(LabelType.NORMAL)
                    ?: return null
            encryptCipher = Cipher.getInstance(transformation)
            val cert = entry.certificate
            val pubKey = cert.publicKey
            Log.d(tag, "Encrypt cert=" + android.util.Base64.encodeToString(cert.encoded, android.util.Base64.NO_WRAP))
            encryptCipher!!.init(Cipher.ENCRYPT_MODE, pubKey)
            // The plaintext must fit the RSA size limit of the transformation, or doFinal throws.
            val result = encryptCipher!!.doFinal(source.toByteArray(Charset.defaultCharset()))
            // Mask the ciphertext with a value derived from the auth id
            val mixer = KeyMixer()
            val ss = mixer.generateOtp(authId!!.toByteArray(charset("utf-8")))
            var tt = mixer.applyOtp(ss, result)
            return tt
        } else {
            return null
        }
    }

    @Throws(KeyStoreException::class)
    override fun removeKeys(): Boolean {
        // Needs keyHelper from authenticate. It returns true whenever neither removal throws.
        this.keyHelper!!.removeBelrerixKeys()
        this.keyHelper!!.removeDummyKeys()
        return true
    }

    protected fun saveNewAuthId() {
        // The id goes to a preferences file separate from the one holding the label.
        val preferences = activity!!.getSharedPreferences("belrerix.secure.pwd.PWDBACKUP", 0)
        val editor = preferences.edit()
        this.authId = UUID.randomUUID().toString()
        editor.putString(StringConstants.get(StringKey.ID), authId)
        editor.apply()
    }
}
