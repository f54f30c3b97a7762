/*
 * Runs password backup, export and removal through a local-authentication step followed by a call
 * on a service client, and reports each outcome to overridable hooks. Each operation checks
 * support, stores a pending task that makes its client call, registers that task with the wait
 * dialog, launches authentication and starts a timeout timer. Results, failures, user aborts and
 * timeouts all pass through one Handler callback, which cancels the timer, picks a hook by message
 * code and then shuts the client down. The client must be created in onCreate before any operation
 * is called.
 */
package belrerix.secure

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import com.pelveno.util1.AuthStatus
import com.pelveno.util1.FPAuthFragment
import com.pelveno.util1.LocalAuthLauncher
import com.pelveno.util1.MessengerService
import com.pelveno.util1.PdfServiceClient
import com.pelveno.util1.ServiceFactory
import com.pelveno.util1.StringConstants
import com.pelveno.util1.VersionInfo
import java.util.Timer
import java.util.TimerTask

/**
 * Subclasses react to outcomes by overriding the on* hooks, all of which do nothing by default.
 */
abstract class BelrerixPWDActivity : AppCompatActivity() {
    private val tag = BelrerixPWDActivity::class.java.simpleName
    /**
     * Only activity results carrying this code run or fail the pending task; other results go to
     * super alone.
     */
    private val requestCode = 0x777
    /**
     * One dialog instance serves every operation, so its on-done task is replaced by each new
     * operation.
     */
    private val waitDialog = FPAuthFragment()
    private var authenticator: PdfServiceClient? = null
    /**
     * Holds at most one live timer, because startTimer cancels the previous one before scheduling.
     */
    private var timer: Timer? = null
    /**
     * Set by each operation and cleared after it runs, so a stored task runs at most once.
     */
    private var pendingTask: Runnable? = null

    /**
     * The timer is cancelled first so a finished operation is not later reported as a timeout.
     * Codes that match no branch still reach the shutdown at the end.
     */
    private val callback = Handler.Callback { msg ->
        cancelTimer()
        // A null message returns before shutdown, leaving the client running.
        if (msg == null) return@Callback false
        val bundle = msg.data
        val errorMessage: String? = bundle.getString(StringConstants.getString(StringConstants.StringKey.ERROR))
        Log.d(this.tag, "BelrerixPWDActivity release service")
        // 备份完成
        if (msg.what == AuthStatus.AuthCodes.backupDoneCode()) {
            val result: Boolean = bundle.getBoolean(StringConstants.getString(StringConstants.StringKey.RESULT))
            onBackupDone(result, errorMessage)
        }
        // 删除所有备份
        else if (msg.what == AuthStatus.AuthCodes.removeAllBackupDoneCode()) {
            val result: Boolean = bundle.getBoolean(StringConstants.getString(StringConstants.StringKey.RESULT))
            onRemoveAllBackupDone(result, errorMessage)
        }
        // 删除某个备份
        else if (msg.what == AuthStatus.AuthCodes.removeBackupDoneCode()) {
            val result: Boolean = bundle.getBoolean(StringConstants.getString(StringConstants.StringKey.RESULT))
            onRemoveBackupDone(result, errorMessage)
        }
        else if (msg.what == AuthStatus.AuthCodes.authFailedCode() || msg.what == AuthStatus.AuthCodes.errorCode()) {
            onErrorOccurs(errorMessage)
        }
        else if (msg.what == AuthStatus.AuthCodes.exportPwdDoneCode()) {
            // The RESULT string doubles as the password: when it is absent, result is false and
            // pwd is null.
            val result: Boolean = bundle.getString(StringConstants.getString(StringConstants.StringKey.RESULT)) != null
            val pwd: String? = bundle.getString(StringConstants.getString(StringConstants.StringKey.RESULT))
            onExportPwdDone(result, errorMessage, pwd)
        }
        // 当用户取消认证
        else if (msg.what == AuthStatus.AuthCodes.userAbortCode()) {
            onErrorOccurs(StringConstants.getString(StringConstants.StringKey.USER_ABORT))
            // An abort releases the client and then also falls through to the shutdown below.
            authenticator!!.release()
        }
        else if (msg.what == AuthStatus.AuthCodes.timeOutCode()) {
            onErrorOccurs(StringConstants.getString(StringConstants.StringKey.TIME_OUT))
            waitDialog.showTimeout()
        }
        // 结束认证，释放认证服务
        authenticator!!.shutdown()
        return@Callback true
    }

    /**
     * Fires once after authTimeoutMillis and hops to the UI thread, so the callback and hooks run
     * on the main thread. The synthetic message has no extras, so onErrorOccurs gets the TIME_OUT
     * text and onAuthTimeOut runs only after the callback has finished.
     */
    private fun startTimer() {
        timer?.cancel()
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread(object: Runnable {
                    override fun run() {
                        val msg = Message()
                        msg.what = AuthStatus.AuthCodes.timeOutCode()
                        callback.handleMessage(msg)
                        onAuthTimeOut()
                    }
                })
            }
        }, AuthStatus.AuthCodes.authTimeoutMillis().toLong())
    }

    /**
     * The reference is kept; a later startTimer cancels it again before replacing it.
     */
    private fun cancelTimer() {
        timer?.cancel()
    }

    protected fun setLabel(label: String) {
        // Stored under the LABEL key in this private preferences file; apply writes in the
        // background.
        val preferences = getSharedPreferences("belrerix.pwd", Context.MODE_PRIVATE)
        // 保存标签到preference中
        preferences.edit().putString(StringConstants.getString(StringConstants.StringKey.LABEL), label).apply()
        Log.d(tag, "Label change".plus(label))
    }

    protected open fun onBackupDone(
        result: Boolean,
        errorMessage: String?
    ) {
    }

    protected open fun onRemoveAllBackupDone(result: Boolean, errorMessage: String?) {
    }

    protected open fun onExportPwdDone(
        result: Boolean,
        errorMessage: String?,
        pwd: String?
    ) {
    }

    protected open fun onErrorOccurs(errorMessage: String?) {
    }

    protected open fun onAuthTimeOut() {
    }

    protected open fun onRemoveBackupDone(result: Boolean, errorMessage: String?) {
    }

    private fun runPendingTask() {
        if (pendingTask != null) {
            pendingTask!!.run()
            pendingTask = null
        }
    }

    fun showWaitDialog() {
        // The "dialog" tag lookup keeps the fragment from being added twice when called
        // repeatedly.
        val ft = fragmentManager
        if (ft.findFragmentByTag("dialog") == null) {
            waitDialog.show(ft, "dialog")
        }
        waitDialog.showsDialog
    }

    /**
     * Routed through the same callback as service messages, so onErrorOccurs receives the error
     * text and the client is shut down.
     */
    fun failAuth() {
        val msg = Message()
        msg.what = AuthStatus.AuthCodes.authFailedCode()
        val bundle = Bundle()
        bundle.putString(StringConstants.getString(StringConstants.StringKey.ERROR), "验证失败")
        msg.data = bundle
        callback.handleMessage(msg)
    }

    fun cancelAuth() {
        // No bundle is set, so the hook receives the USER_ABORT text rather than a service error.
        val msg = Message()
        msg.what = AuthStatus.AuthCodes.userAbortCode()
        callback.handleMessage(msg)
    }

    protected fun backupExist() : Boolean {
        // Reports the client's bound state and gives false when no client exists.
        return authenticator?.isBound() ?: false
    }

    /**
     * Returns false when the operation is unsupported; otherwise returns the launcher's result,
     * and the timer is started whether or not the launch succeeded.
     */
    protected fun backupPwd(pwd: String) : Boolean {
        if (!checkBackupOperationAvailable()) return false
        if (authenticator == null) return false
        pendingTask = object : Runnable {
            override fun run() {
                authenticator!!.hasCapability(pwd)
            }
        }
        waitDialog.setOnAuthDone(pendingTask!!)
        // The cast requires the factory's client to also be a MessengerService.
        val bool = LocalAuthLauncher.instance.authenticate(this, LocalAuthLauncher.Purpose.ENCRYPTION, (authenticator as MessengerService), waitDialog.handler)
        startTimer()
        return bool
    }

    protected fun checkBackupOperationAvailable() : Boolean {
        // Support is judged against the current app version and is false when no client exists.
        return authenticator?.isSupported(VersionInfo.getVersion()) ?: false
    }

    /**
     * Same sequence as backupPwd, but authenticates for DECRYPTION and its result arrives as the
     * export code.
     */
    protected fun exportPwd() : Boolean {
        if (!checkBackupOperationAvailable()) return false
        if (authenticator == null) return false
        pendingTask = object : Runnable {
            override fun run() {
                authenticator!!.isInitialized()
            }
        }
        waitDialog.setOnAuthDone(pendingTask!!)
        val bool = LocalAuthLauncher.instance.authenticate(this, LocalAuthLauncher.Purpose.DECRYPTION, (authenticator as MessengerService), waitDialog.handler)
        startTimer()
        return bool
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every operation and the callback depend on this client, so operations must follow
        // onCreate.
        authenticator = ServiceFactory.createClient(this, VersionInfo.getVersion())
        authenticator!!.setCallback(callback)
    }

    /**
     * Same sequence with purpose ANY; its outcome arrives as the remove-all code.
     */
    protected fun removeAllBackup() : Boolean {
        if (!checkBackupOperationAvailable()) return false
        if (authenticator == null) return false
        pendingTask = object : Runnable {
            override fun run() {
                authenticator!!.isOpen()
            }
        }
        waitDialog.setOnAuthDone(pendingTask!!)
        val bool = LocalAuthLauncher.instance.authenticate(this, LocalAuthLauncher.Purpose.ANY, (authenticator as MessengerService), waitDialog.handler)
        startTimer()
        return bool
    }

    /**
     * Same sequence with purpose ANY; its outcome arrives as the single-removal code.
     */
    protected fun removeBackupByLabel() : Boolean {
        if (!checkBackupOperationAvailable()) return false
        if (authenticator == null) return false
        pendingTask = object : Runnable {
            override fun run() {
                authenticator!!.isEnabled()
            }
        }
        waitDialog.setOnAuthDone(pendingTask!!)
        val bool = LocalAuthLauncher.instance.authenticate(this, LocalAuthLauncher.Purpose.ANY, (authenticator as MessengerService), waitDialog.handler)
        startTimer()
        return bool
    }

    override fun onResume() {
        super.onResume()
        Log.d(tag, "on resume")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK runs the stored client call; any other result code is treated as a failed
        // authentication.
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                runPendingTask()
            } else {
                failAuth()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The wait dialog gets the first chance at each key, and the activity's default handling
        // runs only when the dialog does not consume it.
        val result = waitDialog.consumeKey(keyCode, event)
        return if (result) {
            result
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    protected override fun onStart() {
        super.onStart()
        Log.d(tag, "on start")
    }

    protected override fun onStop() {
        super.onStop()
        // Clears the launcher's key store manager every time the activity leaves the foreground.
        LocalAuthLauncher.instance.clearKeyStoreManager()
    }
}
