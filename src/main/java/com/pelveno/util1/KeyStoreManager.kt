package com.pelveno.util1

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.security.KeyStoreException
import belrerix.secure.BelrerixPWDActivity
import belrerix.secure.service.AuthPwdBackupService

/**
 * Base for the key store back ends. init(context) must run before any member that reads mContext,
 * since it is lateinit and throws until set.
 */
abstract class KeyStoreManager {
    protected val tag: String
    protected lateinit var mContext: Context
    protected var authenticated: Boolean = false
    private lateinit var mHandler: Handler
    private var keyguardManager: KeyguardManager? = null
    private var messenger: Messenger? = null

    /**
     * Checks whether there is a key for the given label available.
     *
     * @param label  identifier string for the key
     * @return `true` if there is a key with the given label available
     */
    @Throws(KeyStoreException::class)
    abstract fun hasKey(label: String): Boolean

    /**
     * Starts authentication for the given purpose.
     *
     * @param activity activity that is authenticating
     * @param purpose  what the key is going to be used for
     * @return `true` if authentication was started, `false` otherwise
     */
    abstract fun authenticate(activity: BelrerixPWDActivity, purpose: LocalAuthLauncher.Purpose): Boolean

    /**
     * Encrypts the given string using the key for the given label.
     *
     * @param source string to encrypt
     * @param label  key label
     * @return the masked ciphertext, or `null` if nothing was encrypted
     */
    @Throws(Throwable::class)
    abstract fun encrypt(source: String, label: String): ByteArray?

    /**
     * Decrypts the given data using the key for the given label.
     *
     * @param data  masked ciphertext
     * @param label key label
     * @return decrypted bytes, or `null` if nothing was decrypted
     */
    @Throws(Throwable::class)
    abstract fun decrypt(data: ByteArray, label: String): ByteArray?

    /**
     * Removes the keys and entries.
     *
     * @return true on success
     */
    @Throws(KeyStoreException::class)
    abstract fun removeKeys(): Boolean

    // Its messenger is handed to no one, so no message arrives here.
    private inner class ServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            val what = msg.what
        }
    }

    companion object Factory {
        /**
         * The shared instance keeps the Context handed to init() for as long as it lives.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: KeyStoreManager? = null

        /**
         * Returns the one shared instance. The class argument matters only on the first call, or
         * the first after reset(); later calls return the existing instance whatever class is
         * passed. FingerprintKeyStoreManager is chosen only when asked for on API 23 or higher,
         * and every other case gets KeyStoreAuthenticator.
         */
        fun <T> create(clazz: Class<T>): KeyStoreManager? {
            if (instance == null) {
                instance = if (clazz == FingerprintKeyStoreManager::class.java && Build.VERSION.SDK_INT >= 23) {
                    FingerprintKeyStoreManager()
                } else {
                    KeyStoreAuthenticator()
                }
            }
            return instance
        }

        /**
         * Drops the shared instance so the next create() builds a new one, which then needs init()
         * again.
         */
        fun reset() {
            instance = null
        }
    }

    init {
        // Subclasses inherit this tag, so their log lines all carry the base class name.
        this.tag = KeyStoreManager::class.java.name
    }

    
    fun init(context: Context) {
        this.mContext = context
        this.keyguardManager = mContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val looper = Looper.getMainLooper()
        // The handler is bound to the main looper, so ServiceHandler runs on the main thread
        // whatever thread sends to the messenger.
        this.mHandler = ServiceHandler(looper)
        this.messenger = Messenger(this.mHandler)
    }
}
