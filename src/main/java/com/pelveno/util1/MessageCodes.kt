package com.pelveno.util1

/** What FingerprintKeyStoreManager sends to FPAuthFragment's handler. */
object MessageCodes {
    fun authStarted() = AuthStatus.AuthCodes.ready()
    fun authFailed() = AuthStatus.AuthCodes.failed()
    fun authError() = AuthStatus.AuthCodes.error()
    fun authSucceeded() = AuthStatus.AuthCodes.success()
}
