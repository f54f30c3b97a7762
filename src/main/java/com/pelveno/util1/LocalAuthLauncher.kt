/*
 * A singleton that picks a KeyStoreManager, runs its authentication and then hands it to
 * AuthPwdBackupService. authenticate uses FingerprintKeyStoreManager when fingerprint hardware has
 * enrolments on API 23 or later, and KeyStoreAuthenticator otherwise. If that succeeds,
 * initMessenger creates a main-looper handler and reply messenger. startAuthFlow then starts the
 * service with masked device data, binds to it and arms a release timer. On connection the service
 * receives the manager and a register message; a done message or the timer leads to
 * releaseService, which unbinds and stops it. The activity, binding flag, sender and timer are
 * shared across calls on the one instance.
 */
package com.pelveno.util1

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log
import belrerix.secure.BelrerixPWDActivity
import belrerix.secure.service.AuthPwdBackupService
import java.util.Timer
import java.util.TimerTask

class LocalAuthLauncher
// 私有化构造方法
private constructor() {

    // The log tag is KeyStoreManager's class name, not this class's.
    private val className: String = KeyStoreManager::class.java.name

    private var activity: BelrerixPWDActivity? = null

    private var timer: Timer? = null

    private var isBound = false

    private var sender: Messenger? = null
    private var replyMessenger: Messenger? = null

    private var serviceConnection: ServiceConnection? = null

    // Must be assigned by initMessenger before the release timer fires, since the timer task posts
    // to it.
    private lateinit var mHandler: Handler

    private var keyStoreManager: KeyStoreManager? = null

    private var cancellationSignal: CancellationSignal? = null

    /**
     * 本地认证的用途
     * ENCRYPTION 用于加密
     * DECRYPTION 用于解密
     * ANY 用途具体化的KS
     */
    enum class Purpose {
        ENCRYPTION, DECRYPTION, ANY
    }


    /**
     * 检查设备是否启用了密码锁屏
     *
     * @return true设备启用了密码锁屏
     */
    private fun isKeyguardSecure(context: Context): Boolean {
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        return keyguardManager.isKeyguardSecure
    }


    /**
     * 设备是否存有指纹信息
     *
     * @return 指纹注册成功
     */
    private fun hasFingerprintEnrolled(context: Context): Boolean {
        // FingerprintManager only exists from API 23, so older devices report false and take the
        // KeyStoreAuthenticator path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val fingerprintManager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
            return fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()
        }
        return false
    }


    private fun bindAuthService(messengerService: MessengerService): Boolean {
        val bindIntent = Intent(activity, AuthPwdBackupService::class.java)


        this.serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                Log.d(this@LocalAuthLauncher.className, "onServiceConnected")
                // The cast assumes the service returns its LocalBinder, meaning it runs in the
                // same process.
                val binder = service as AuthPwdBackupService.LocalBinder
                binder.service.setKeyStoreManager(keyStoreManager!!)
                sender = binder.messenger

                // The register message carries replyMessenger so the service can send
                // msgOperateDone back to AuthHandler.
                val message = Message.obtain(null, AuthPwdBackupService.Companion.msgRegister)
                message.replyTo = replyMessenger
                sender!!.send(message)

                //发送成功后跟换新的handler
                messengerService.registerMessenger(sender!!)
                messengerService.unregisterMessenger(replyMessenger!!)
            }

            override fun onServiceDisconnected(className: ComponentName) {
                Log.d(this@LocalAuthLauncher.className, "onServiceDisconnected")
                // Only the flag is cleared here; sender keeps the last connection's messenger.
                isBound = false
            }
        }

        // isBound mirrors bindService's return value, which startAuthFlow ignores.
        // BIND_ADJUST_WITH_ACTIVITY ties the service's priority to the activity's visibility.
        this.isBound = activity!!.bindService(bindIntent, this.serviceConnection!!, Context.BIND_ADJUST_WITH_ACTIVITY)
        return this.isBound
    }

    private fun deviceInfo(context: Context): ByteArray {
        val builder = KeyMaterialBuilder(context)
        return builder.buildKeyMaterial()
    }

    /**
     * 重置定时器，到时后释放服务
     */
    private fun resetReleaseTimer() {
        // Cancelling the previous Timer means only the latest schedule fires; each Timer also has
        // its own background thread.
        if (this.timer != null) {
            this.timer!!.cancel()
        }
        this.timer = Timer()
        this.timer!!.schedule(object : TimerTask() {
            override fun run() {
                Log.e(className, "Timer run try to releaseService")
                // The TimerTask runs on the Timer thread, so releaseService is posted to the
                // main-looper handler; the isBound check skips it if the service was already
                // released.
                mHandler.post {
                    if (isBound) {
                        releaseService()
                    }
                }
            }
        }, AuthStatus.codes.releaseDelay.toLong())
    }

    /**
     * 发送验证数据 intent
     * 启动服务
     */
    private fun sendAuthData() {
        val intent = Intent(activity, AuthPwdBackupService::class.java)

        val currTime = System.currentTimeMillis()

        val deviceInfo = this.deviceInfo(activity!!)
        // Example: currTime 1,000,000 ms gives 1000 s and 1000 % 255 = 235, so the value passed to
        // xorBytes with the device material is always in 0..254.
        val xored = CodecUtils.xorBytes((currTime / 1000 % 255).toInt(), deviceInfo)

        intent.putExtra(StringConstants.getString(StringConstants.StringKey.DATA), xored)
        // The service is both started and bound, which is why releaseService both unbinds and
        // stops it.
        activity!!.startService(intent)
    }


    private inner class AuthHandler(looper: Looper) : Handler(looper) {


        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // On completion the service is released, the session id saved by
                // KeyStoreAuthenticator is deleted, and any fingerprint CancellationSignal is
                // cancelled.
                AuthPwdBackupService.Companion.msgOperateDone -> {
                    releaseService()

                    val preferences = activity!!.getSharedPreferences("belrerix.secure.pwd.PWDBACKUP", Context.MODE_PRIVATE)
                    preferences.edit().remove(StringConstants.getString(StringConstants.StringKey.ID)).apply()
                    if (cancellationSignal != null) {
                        cancellationSignal!!.cancel()
                    }
                }
            }
        }
    }

    fun initMessenger() {
        // Using the main looper makes service replies and timer posts run on the UI thread.
        val looper = activity!!.mainLooper
        this.mHandler = AuthHandler(looper)
        this.replyMessenger = Messenger(mHandler)
    }


    /**
     * 使用AuthPwdBackupService实现服务跨进程
     */
    protected fun startAuthFlow(messengerService: MessengerService) {
        // An existing binding is not restarted, but by this point authenticate has already run the
        // manager's authenticate again.
        if (this.isBound) {
            return
        }

        sendAuthData()
        bindAuthService(messengerService)
        resetReleaseTimer()

    }

    /**
     * @param activity           决定PWDBACKUP 存储的sharedPreferences
     * @param purpose            用途
     * @param messengerService   服务连接后登记Messenger
     * @param pwdMessengerHandler 指纹认证使用的Handler
     * @return 认证流程是否已启动
     */
    fun authenticate(activity: BelrerixPWDActivity,
                     purpose: Purpose, messengerService: MessengerService, pwdMessengerHandler: Handler): Boolean {


        // The method stops here only when a flow is already bound and the lock screen is not
        // secure.
        if (isBound && !isKeyguardSecure(activity)) {

            return false
        }


        this.activity = activity

        if (this.hasFingerprintEnrolled(this.activity!!)) {
            activity.showWaitDialog()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                keyStoreManager = KeyStoreManager.create(FingerprintKeyStoreManager::class.java)

                // A CancellationSignal is created and passed on only when create returns a
                // fingerprint manager, which the handler, via that signal, cancels later.
                if (keyStoreManager is FingerprintKeyStoreManager) {
                    this.cancellationSignal = CancellationSignal()
                    (keyStoreManager as FingerprintKeyStoreManager).setHandler(pwdMessengerHandler)
                    (keyStoreManager as FingerprintKeyStoreManager).setCancelSignal(this.cancellationSignal!!)
                }
            }

        } else {
            keyStoreManager = KeyStoreManager.create(KeyStoreAuthenticator::class.java)
        }

        // init runs before authenticate. A false result returns before the messenger or service is
        // set up.
        keyStoreManager!!.init(activity)
        if (!keyStoreManager!!.authenticate(activity, purpose)) {
            return false
        }

        initMessenger()
        startAuthFlow(messengerService)
        return true
    }


    fun clearKeyStoreManager() {
        // Delegates to KeyStoreManager.reset; this instance's keyStoreManager field is left as it
        // is.
        KeyStoreManager.reset()
    }

    protected fun releaseService() {

        Log.d(className, "尝试释放服务")
        // stopService runs even when not bound, because the service was also started with
        // startService.
        if (this.isBound) {
            activity!!.unbindService(this.serviceConnection!!)
            this.isBound = false
        } else {
            Log.d(className, "服务已释放")
        }
        val stopIntent = Intent(activity, AuthPwdBackupService::class.java)
        if (!activity!!.stopService(stopIntent)) {
            Log.d(className, "服务关闭失败，可能已被关闭")
        }

        // Sends another register message through the last connection's sender, so a connection
        // must have happened at least once.
        val message = Message.obtain(null, AuthPwdBackupService.Companion.msgRegister)
        message.replyTo = replyMessenger
        this.sender!!.send(message)
    }

    companion object {

        /**
         * Kotlin's lazy is synchronized by default, so all callers share one instance created on
         * first access.
         */
        val instance: LocalAuthLauncher by lazy { LocalAuthLauncher() }
    }
}
