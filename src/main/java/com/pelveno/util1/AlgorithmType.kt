package com.pelveno.util1

/** Codecs for the backup file. MD5_AES_ANDROID: PasswordCipher / SecureDecryptor. */
enum class AlgorithmType {
    MD5_AES_ANDROID
}
