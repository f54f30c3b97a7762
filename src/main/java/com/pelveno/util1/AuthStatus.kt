package com.pelveno.util1

/**
 * Message codes between the activity, the client and AuthPwdBackupService. The service answers an
 * operation with the request code, so each "done" code is its request code. None of them is a
 * platform fingerprint help/error id (0..10) or one of the service's own codes (24581..24583).
 */
class AuthStatus {

    object AuthCodes {
        /** how long the service may stay bound without finishing an operation */
        val releaseDelay = 60000

        fun backupDoneCode() = msgPwdBackup
        fun exportPwdDoneCode() = msgPwdExport
        fun removeAllBackupDoneCode() = msgPwdRemoveAllBackup
        fun removeBackupDoneCode() = msgPwdRemoveBackupByLabel
        fun authFailedCode() = 0x6021
        fun errorCode() = 0x6022
        fun userAbortCode() = 0x6023
        fun timeOutCode() = 0x6024
        fun authTimeoutMillis() = 30000

        // fingerprint states for FPAuthFragment's handler
        fun ready() = 0x6031
        fun failed() = 0x6032
        fun error() = 0x6033
        fun success() = 0x6034
    }

    companion object {
        val msgRegisterClient = 0x6001
        val msgUnregisterClient = 0x6002
        val msgPwdBackup = 0x6011
        val msgPwdExport = 0x6012
        val msgPwdRemoveAllBackup = 0x6013
        val msgPwdRemoveBackupByLabel = 0x6014
        val codes = AuthCodes
    }
}
