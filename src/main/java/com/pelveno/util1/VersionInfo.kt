package com.pelveno.util1

/** Version of the backup protocol between BelrerixPWDActivity and AuthPwdBackupService. */
object VersionInfo {
    fun getVersion(): Int = 1
}
