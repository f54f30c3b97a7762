package com.pelveno.util1

/**
 * The names used as preference keys, bundle keys, file and key store names, and the two messages
 * shown to the user. get, getString and getKey are the same lookup.
 */
object StringConstants {

    enum class StringKey(val value: String) {
        ANDROIDKEYSTORE("AndroidKeyStore"),
        BELRERIX_KEY("BELRERIX_KEY"),
        // appended to the files directory path
        BELRERIX_SOURCE_BACKUP("/belrerix_source_backup"),
        COMMON("COMMON"),
        DATA("DATA"),
        DUMMY_KEY("DUMMY_KEY"),
        ERROR("ERROR"),
        ID("ID"),
        INSTALLATION("INSTALLATION"),
        LABEL("LABEL"),
        MYHANDLERTHREAD("AuthPwdBackupThread"),
        NOT_EXIST("NOT_EXIST"),
        OK("OK"),
        PARAM0("PARAM0"),
        PARAM1("PARAM1"),
        PARAM2("PARAM2"),
        RESULT("RESULT"),
        RSA("RSA"),
        RSA_ECB_PKCS1_PADDING("RSA/ECB/PKCS1Padding"),
        TIME_OUT("验证超时"),
        USER_ABORT("用户取消"),
        V1_("V1_")
    }

    @JvmStatic
    fun get(key: StringKey): String = key.value

    @JvmStatic
    fun getString(key: StringKey): String = key.value

    @JvmStatic
    fun getKey(key: StringKey): String = key.value

    @JvmStatic
    fun wrapInBrackets(label: String?): String = "[$label]"

    /** Name of the NORMAL keys of a label; the brackets keep label "A1" from matching "A12". */
    @JvmStatic
    fun buildBelrerixKey(label: String): String = getKey(StringKey.V1_) + getKey(StringKey.BELRERIX_KEY) + wrapInBrackets(label)

    @JvmStatic
    fun buildDummyKey(label: String): String = getKey(StringKey.V1_) + getKey(StringKey.DUMMY_KEY) + wrapInBrackets(label)
}
