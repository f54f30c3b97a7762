package com.pelveno.util1

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import belrerix.secure.service.AuthPwdBackupService
import com.pelveno.util1.StringConstants.StringKey
import java.io.File

/**
 * The activity's client of AuthPwdBackupService. Each operation goes out with the label (prefs
 * belrerix.pwd) and the auth id of the current authentication (prefs
 * belrerix.secure.pwd.PWDBACKUP); only the answers to operations reach the callback.
 */
class PdfServiceClient(private val context: Context, private val version: Int) : MessengerService {
    private var callback: Handler.Callback? = null
    private var service: Messenger? = null
    private val operations = setOf(
        AuthStatus.msgPwdBackup, AuthStatus.msgPwdExport,
        AuthStatus.msgPwdRemoveAllBackup, AuthStatus.msgPwdRemoveBackupByLabel
    )
    private val replyTo = Messenger(Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        if (msg.what in operations) {
            callback?.handleMessage(msg)
        }
        true
    }))

    fun setCallback(callback: Handler.Callback) {
        this.callback = callback
    }

    /** The backup protocol of this version needs API 23 and a secure lock screen. */
    fun isSupported(version: Int): Boolean {
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return version == this.version && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && keyguard.isKeyguardSecure
    }

    /** Whether a backup file exists for the current label. */
    fun isBound(): Boolean {
        val label = label() ?: return false
        val dir = File(context.filesDir.path + StringConstants.get(StringKey.BELRERIX_SOURCE_BACKUP))
        val prefix = StringConstants.wrapInBrackets(label)
        return dir.list()?.any { it.startsWith(prefix) } ?: false
    }

    /** Backs up pwd. */
    fun hasCapability(pwd: String): Boolean = send(AuthStatus.msgPwdBackup, pwd)

    /** Exports the backed-up password. */
    fun isInitialized(): Boolean = send(AuthStatus.msgPwdExport, null)

    /** Removes every backup and key. */
    fun isOpen(): Boolean = send(AuthStatus.msgPwdRemoveAllBackup, null)

    /** Removes the backup of the current label. */
    fun isEnabled(): Boolean = send(AuthStatus.msgPwdRemoveBackupByLabel, null)

    override fun registerMessenger(messenger: Messenger) {
        service = messenger
        send(AuthStatus.msgRegisterClient, null)
    }

    override fun unregisterMessenger(messenger: Messenger) {
        if (service == messenger) {
            service = null
        }
    }

    /** Leaves the service's client slot. */
    fun release() {
        send(AuthStatus.msgUnregisterClient, null)
    }

    override fun shutdown() {
        release()
        send(AuthPwdBackupService.Companion.msgOperateDone, null)
        service = null
    }

    private fun label(): String? {
        return context.getSharedPreferences("belrerix.pwd", Context.MODE_PRIVATE)
            .getString(StringConstants.get(StringKey.LABEL), null)
    }

    private fun send(what: Int, param0: String?): Boolean {
        val target = service ?: return false
        val data = Bundle()
        data.putString(StringConstants.get(StringKey.PARAM0), param0)
        data.putString(
            StringConstants.get(StringKey.ID),
            context.getSharedPreferences("belrerix.secure.pwd.PWDBACKUP", Context.MODE_PRIVATE)
                .getString(StringConstants.get(StringKey.ID), null)
        )
        data.putString(StringConstants.get(StringKey.LABEL), label())
        val msg = Message.obtain(null, what)
        msg.data = data
        msg.replyTo = replyTo
        target.send(msg)
        return true
    }
}
