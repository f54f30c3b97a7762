/*
 * Creates, finds and deletes RSA key pairs in a KeyStore under aliases that hide a label-derived
 * name. updateLabels must succeed first, because generateKey, the finders and getEntry read the
 * lateinit name bases it sets. generateKey encodes a base plus the current time into a new alias,
 * while lookups and deletes decode stored aliases and match by substring. A passed decrypt probe
 * of the dummy key is cached in dummyChecked until reload.
 */
package com.pelveno.util1

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.support.annotation.RequiresApi
import android.util.Log

import com.pelveno.util1.StringConstants.StringKey

import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.util.Calendar
import java.util.Collections

import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

class KeyStoreWrapper(ks: KeyStore) {
    private val logTag = KeyStoreWrapper::class.java.simpleName
    /**
     * Name bases for NORMAL and DUMMY keys; reading one before updateLabels succeeds throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var availableLabel: String
    private lateinit var dummyLabel: String
    /**
     * True once the decrypt probe in isDummyKeyUsable has passed; reload clears it.
     */
    private var dummyChecked: Boolean = false
    /**
     * Taken from the first Context given to isKeyguardSecure and reused afterwards.
     */
    private var keyguardManager: KeyguardManager? = null
    private val keyStore: KeyStore = ks

    fun updateLabels(label: String): Boolean {

       // An invalid label returns false and leaves both bases as they were.
       if (!CodecUtils.isValidLabel(label)) {
            return false
        }

        dummyLabel = StringConstants.buildDummyKey(label)

        this.availableLabel = StringConstants.buildBelrerixKey(label)

        Log.d(logTag, "Label has changed ,mDummyLabel = $dummyLabel")

        Log.d(logTag, "Label has changed ,mAvailableLabel = $availableLabel")

        return true
    }

    @Throws(KeyStoreException::class)
    fun resetAvailableLabel(label: String): Boolean {

        if (!updateLabels(label)) {
            return false
        }

        // keyName equals the new availableLabel, so every NORMAL key generateKey made for this
        // label is deleted, along with any other entry whose decoded name contains it.
        val keyName = StringConstants.buildBelrerixKey(label)

        removePrefixedKeys(keyName)

        return true

    }

    /**
     * Reverses the layout encodeAlias builds: the first character's code is passed to xorBytes and
     * the rest is the transformed name. Every alias in the store is decoded this way, including
     * ones not made here.
     */
    private fun decodeAlias(s: String): String {

        val alias = s[0]

        val keyName = s.substring(1)

        val name = keyName.toByteArray()

        val realName = CodecUtils.xorBytes(alias.toInt(), name)

        return String(realName)

    }

    @Throws(KeyStoreException::class)
    fun removeBelrerixKeys() {

        // Matches keys of every label whose decoded name contains V1_ followed by BELRERIX_KEY.
        removePrefixedKeys(StringConstants.getKey(StringKey.V1_) + StringConstants.getKey(StringKey.BELRERIX_KEY))

    }

    @Throws(KeyStoreException::class)
    fun removeDummyKeys() {

        // Like removeBelrerixKeys, but for the dummy keys of every label.
        removePrefixedKeys(StringConstants.getKey(StringKey.V1_) + StringConstants.getKey(StringKey.DUMMY_KEY))

    }

    // 用由时间得到的字符变换名称，该字符放在别名开头

    private fun encodeAlias(keyName: String, currentime: Long): String {
        // Long.toInt keeps only the low 32 bits of the millisecond time before getCharAt picks the
        // character.
        val alias = CodecUtils.getCharAt(currentime.toInt())
        val name = keyName.toByteArray()
        val realName = CodecUtils.xorBytes(alias.toInt(), name)
        return alias.toString() + String(realName)

    }

    @SuppressLint("WrongConstant")
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    private fun generateLowSecurityKey(alias: String, context: Context): String? {
        Log.d(logTag, "Gen low security key")

        // Nothing is created without a secure lock screen, since setEncryptionRequired depends on
        // one.
        if (!isKeyguardSecure(context)) {
            return null
        }

        val builder = KeyPairGeneratorSpec.Builder(context)

        val notbefore = Calendar.getInstance()
        val notafter = Calendar.getInstance()


        // Only the end date moves, giving one year of validity; the subject uses availableLabel
        // even when the alias was built from dummyLabel.
        notafter.add(Calendar.YEAR, 1)

        with(builder) {
            setEncryptionRequired()
            setAlias(alias)
            setKeySize(2048)
            setKeyType(StringConstants.getKey(StringKey.RSA))
            setStartDate(notbefore.time)
            setEndDate(notafter.time)
            setSubject(X500Principal("CN=$availableLabel"))
            setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
        }


        val params = builder.build()

        with(KeyPairGenerator.getInstance(StringConstants.getKey(StringKey.RSA), StringConstants.getKey(StringKey.ANDROIDKEYSTORE)))
        {
            initialize(params)
            generateKeyPair()
        }
        return alias
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun generateKey(type: LabelType, context: Context): String? {

        // Appending the time, e.g. base "B" at 1234 ms giving "B1234", makes each call create a
        // new alias instead of replacing an earlier key.
        val currentTime = System.currentTimeMillis()

        var keyName: String? = null

        when (type) {
            LabelType.NORMAL -> {
                keyName = availableLabel + currentTime
            }

            LabelType.DUMMY -> {

                keyName = dummyLabel + currentTime
            }
        }

        // keyName is never null here because the when covers both enum values.
        val alias = encodeAlias(keyName!!, currentTime)

        // hasFingerprint is already false below M, so the SDK check only satisfies the API
        // requirement of generateHighSecurityKey. Both paths return null when the lock screen is
        // not secure.
        return if (hasFingerprint(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            generateHighSecurityKey(alias, context)
        } else {
            generateLowSecurityKey(alias, context)
        }

    }

    /**
     * Creates an encrypt/decrypt RSA pair with PKCS#1 padding, ECB and SHA-256 under alias. With
     * enrolled fingerprints, a validity of -1 seconds makes every private-key use require
     * authentication. The certificate subject is fixed, unlike on the legacy path.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    private fun generateHighSecurityKey(alias: String , context: Context): String? {
        Log.d(logTag, "Gen key with high security model")
        val notbefore = Calendar.getInstance()
        val notafter = Calendar.getInstance()

        if (!isKeyguardSecure(context)) {
            return null
        }
        val kpg = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            StringConstants.getKey(StringKey.ANDROIDKEYSTORE)
        )
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
        with(builder) {

            //是否需要随机填充
            setRandomizedEncryptionRequired(true)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            setCertificateNotBefore(notbefore.time)
            setCertificateNotAfter(notafter.time)
            setCertificateSubject(X500Principal("CN=Label"))
            setCertificateSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
            //是否需要用户认证
            val fm = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
            if (fm.isHardwareDetected && fm.hasEnrolledFingerprints()) {
                setUserAuthenticationRequired(true)
                setUserAuthenticationValidityDurationSeconds(-1)
                // A new fingerprint must not void the key, or its stored backups could not be read.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setInvalidatedByBiometricEnrollment(false)
                }
            }
            setDigests(KeyProperties.DIGEST_SHA256)

        }
        kpg.initialize(builder.build())
        kpg.genKeyPair()
        return alias

    }

    /**
     * True only on M or later, with fingerprint hardware and at least one enrolled fingerprint.
     */
    private fun hasFingerprint(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val fm = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
            if (fm.isHardwareDetected && fm.hasEnrolledFingerprints()) {
                return true
            }

        }
        return false
    }


    private fun isKeyguardSecure(context: Context): Boolean {
        if (keyguardManager == null) {
            val obj = context.getSystemService(Context.KEYGUARD_SERVICE)
            keyguardManager = obj as KeyguardManager

        }

        return keyguardManager!!.isKeyguardSecure
    }

    /**
     * Returns the first alias, in the store's enumeration order, whose decoded name contains
     * dummyLabel, or null; with several dummy keys, that order decides which one wins.
     */
    @Throws(KeyStoreException::class)
    private fun findDummyAlias(): String? {
        var alias: String? = null

        var name: String

        val keys = keyStore.aliases()

        for (key in Collections.list(keys)) {

            name = decodeAlias(key)

            if (name.contains(dummyLabel)) {

                alias = key

                break

            }

        }
        return alias
    }

    @Throws(KeyStoreException::class)
    private fun findAvailableAlias(): String? {
        var alias: String? = null

        var name: String

        // Same substring search for availableLabel, used by getEntry for NORMAL and by hasKey.
        val keys = keyStore!!.aliases()

        for (key in Collections.list(keys)) {

            name = decodeAlias(key)

            Log.d(logTag, "Finding Available alias name = $name,alias = $alias")

            if (name.contains(availableLabel)) {

                Log.d(logTag, "Get Available alias name = $name,alias = $alias")

                alias = key

                break

            }

        }
        return alias
    }

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableEntryException::class)
    fun getEntry(type: LabelType): KeyStore.Entry? {

        // A DUMMY entry is returned only after the decrypt probe passes; entries are read with no
        // protection parameter.
        if (type == LabelType.DUMMY && !isDummyKeyUsable()) {

            return null

        }

        // findDummyAliasName runs the same search as findDummyAlias.
        val alias = if (type == LabelType.DUMMY) findDummyAliasName() else findAvailableAlias()

        if (alias == null) {

            return null

        } else {

            return keyStore!!.getEntry(alias, null)

        }

    }

    @Throws(KeyStoreException::class)
    private fun findDummyAliasName(): String? {
        var alias: String? = null

        var name: String

        val keys = keyStore.aliases()

        for (key in Collections.list(keys)) {

            name = decodeAlias(key)

            if (name.contains(dummyLabel)) {

                alias = key

                break

            }

        }
        return alias
    }

    @Throws(KeyStoreException::class)
    fun isDummyKeyUsable(): Boolean {

        // The alias lookup comes before the cached flag, so a deleted dummy key gives false even
        // after an earlier probe passed.
        val alias = findDummyAlias() ?: return false

        if (dummyChecked) {

            return true

        }

        // The cast and the RSA decrypt init run inside try, so any failure, including a
        // non-private-key entry, returns false without setting dummyChecked.
        try {

            val entry = keyStore.getEntry(alias, null) as KeyStore.PrivateKeyEntry

            val key = entry.privateKey

            val cipher = Cipher.getInstance(StringConstants.getKey(StringKey.RSA))

            cipher.init(Cipher.DECRYPT_MODE, key)

        } catch (e: Exception) {

            return false

        }

        dummyChecked = true

        return true

    }

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableEntryException::class)
    fun getPrivateKeyEntry(type: LabelType): KeyStore.PrivateKeyEntry? {

        val entry = getEntry(type)

        // Null covers every getEntry failure plus matching entries that are not private key
        // entries.
        if (entry == null || entry !is KeyStore.PrivateKeyEntry) {

            Log.w(logTag, "获取密钥失败")

            return null

        } else {

            return entry

        }

    }

    /** Whether a NORMAL key exists for the label; on a valid label the labels are set to it. */
    @Throws(KeyStoreException::class)
    fun hasKey(label: String): Boolean {
        // An invalid label returns false before any search; a valid one replaces the labels even
        // when no key is found.
        return updateLabels(label) && findAvailableAlias() != null
    }

    /** Reloads the key store after keys were removed; the dummy key is checked again. */
    fun reload() {
        // load(null) reinitialises the store without an input stream or password.
        keyStore.load(null)
        dummyChecked = false
    }

    @Throws(KeyStoreException::class)
    fun removePrefixedKeys(perfix: String) {
        // Despite the parameter name, an entry is deleted when its decoded name contains perfix
        // anywhere. Collections.list copies the aliases first, so deleting entries does not
        // disturb the loop.
        val allKeys = keyStore!!.aliases()
        var decodedAlias: String
        for (alias in Collections.list(allKeys)) {
            decodedAlias = decodeAlias(alias)
            Log.d(logTag, "Going to remove alias=$decodedAlias")

            if (decodedAlias.contains(perfix)) {
                keyStore.deleteEntry(alias)
                Log.d(logTag, "Entry removed alias= $alias name=$decodedAlias")
            }
        }
    }

    /**
     * DUMMY selects dummyLabel and NORMAL selects availableLabel in generateKey and getEntry.
     */
    enum class LabelType {
        DUMMY,
        NORMAL
    }


}
