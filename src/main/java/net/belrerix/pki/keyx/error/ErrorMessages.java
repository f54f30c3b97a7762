/*
 * Turns the numeric status codes of the PKI layer into short Chinese texts for users.
 * describeErrorCode looks up a code that is already an int. describeException works from a
 * PkiException whose message holds the code as the text "errorCode=<n>", and returns the code and
 * its text joined by a tab. Both methods keep the same table of texts in separate if-else chains
 * and share no state, so editing a text in one chain leaves the other unchanged. Neither method
 * throws for an unlisted code; each returns a generic result instead.
 */
package net.belrerix.pki.keyx.error;

import android.text.TextUtils;

import net.belrerix.pki.PkiException;

/**
 * Has no fields, and both methods are static and depend only on their argument, so no instance or
 * setup is needed before calling them.
 */
public class ErrorMessages {
    /**
     * Gets the text by comparing the code for equality against each listed value in turn, so the
     * order of the branches does not change the result. The listed codes are 1, 0 and -1 through
     * -99; any other value, such as 2 or -100, reaches the final return.
     */
    public static String describeErrorCode(int errorCode) {

        // Codes -10 down to -99 are tested first and the single-digit codes come near the end.
        // That order matters in describeException, but here each test is an exact match, so any
        // order would give the same answer.
        if (errorCode == -10) {
            return "未实现";
        } else if (errorCode == -11) {
            return "超时";
        } else if (errorCode == -12) {
            return "构造证书链失败";
        } else if (errorCode == -13) {
            return "验证证书链失败";
        } else if (errorCode == -14) {
            return "不在有效期内";
        } else if (errorCode == -15) {
            return "CRL或OCSP不在有效期内";
        } else if (errorCode == -16) {
            return "不符合安全环境的要求";
        } else if (errorCode == -17) {
            return "没有装载UI的共享库";
        } else if (errorCode == -18) {
            return "用户取消了操作";
        } else if (errorCode == -19) {
            return "密码长度错误";
        } else if (errorCode == -20) {
            return "密码格式错误";
        } else if (errorCode == -21) {
            return "数据长度过大";
        } else if (errorCode == -22) {
            return "密码没有被锁死";
        } else if (errorCode == -23) {
            return "加密证书没有匹配的加密密钥对";
        } else if (errorCode == -24) {
            return "签名证书没有匹配的密钥对";
        } else if (errorCode == -25) {
            return "没有匹配的设备";
        } else if (errorCode == -26) {
            return "没有匹配的密钥对";
        } else if (errorCode == -27) {
            return "证书匹配表达式错误";
        } else if (errorCode == -28) {
            return "没有根证书";
        } else if (errorCode == -29) {
            return "没有合适的作废信息";
        } else if (errorCode == -30) {
            return "没有合适的CA作废信息";
        } else if (errorCode == -31) {
            return "验证MAC失败";
        } else if (errorCode == -32) {
            return "验证SignedData时，至少一个SignerInfo成功，其他的失败";
        } else if (errorCode == -33) {
            return "不支持HTTP";
        } else if (errorCode == -34) {
            return "不支持LDAP";
        } else if (errorCode == -35) {
            return "不是S/MIME";
        } else if (errorCode == -36) {
            return "验证SignedData的证书失败";
        } else if (errorCode == -37) {
            return "EnvelopedData格式错误";
        } else if (errorCode == -38) {
            return "EnvelopedData解密对称密钥失败,请检查PIN码";
        } else if (errorCode == -39) {
            return "EnvelopedData解密数据失败";
        } else if (errorCode == -40) {
            return "EnvelopedData没有匹配的证书用于解密对称密钥";
        } else if (errorCode == -41) {
            return "SignedData格式错误";
        } else if (errorCode == -42) {
            return "验证SignedData的Content-Type失败";
        } else if (errorCode == -43) {
            return "验证SignedData的Hash失败";
        } else if (errorCode == -44) {
            return "验证SignedData的签名失败";
        } else if (errorCode == -45) {
            return "没有签名证书用于验证SignedData的签名";
        } else if (errorCode == -46) {
            return "验证证书路径的签名失败";
        } else if (errorCode == -47) {
            return "验证证书路径的基本限制失败";
        } else if (errorCode == -48) {
            return "验证证书路径的策略相关扩展失败";
        } else if (errorCode == -49) {
            return "验证证书路径的名字和名字约束失败";
        } else if (errorCode == -50) {
            return "验证证书路径时存在未知关键扩展";
        } else if (errorCode == -51) {
            return "验证证书路径的KeyUsage失败";
        } else if (errorCode == -52) {
            return "验证时间戳的MessageImprint失败";
        } else if (errorCode == -53) {
            return "错误的填充数据";
        } else if (errorCode == -54) {
            return "签名算法和密钥对不匹配";
        } else if (errorCode == -55) {
            return "签名算法和公钥不匹配";
        } else if (errorCode == -56) {
            return "加密算法和公钥不匹配";
        } else if (errorCode == -57) {
            return "加密算法和密钥对不匹配";
        } else if (errorCode == -58) {
            return "密钥协商算法和密钥对不匹配";
        } else if (errorCode == -59) {
            return "错误的CRL的编码";
        } else if (errorCode == -60) {
            return "错误的OCSP响应的编码";
        } else if (errorCode == -61) {
            return "EnvelopedData错误的加密算法";
        } else if (errorCode == -62) {
            return "EnvelopedData错误的加密证书";
        } else if (errorCode == -63) {
            return "EnvelopedData加密出错";
        } else if (errorCode == -64) {
            return "证书没有Subjet Key Id扩展";
        } else if (errorCode == -65) {
            return "不是签名证书";
        } else if (errorCode == -66) {
            return "不是加密证书";
        } else if (errorCode == -67) {
            return "错误的属性的编码";
        } else if (errorCode == -68) {
            return "SignedData签名进行Hash运算失败";
        } else if (errorCode == -69) {
            return "SignedData签名进行签名运算失败";
        } else if (errorCode == -70) {
            return "SignedData签名进行编码失败";
        } else if (errorCode == -71) {
            return "SignedData签名创建SID失败";
        } else if (errorCode == -72) {
            return "SignedData签名追加时间戳失败";
        } else if (errorCode == -73) {
            return "获取时间戳失败";
        } else if (errorCode == -74) {
            return "连接服务器失败";
        } else if (errorCode == -75) {
            return "HTTP失败";
        } else if (errorCode == -76) {
            return "LDAP失败";
        } else if (errorCode == -77) {
            return "获取配置失败";
        } else if (errorCode == -78) {
            return "获取公钥失败";
        } else if (errorCode == -79) {
            return "转化为国密DER编码的SM2密文失败";
        } else if (errorCode == -80) {
            return "错误的国密DER编码的SM2密文";
        } else if (errorCode == -81) {
            return "获取密钥对失败";
        } else if (errorCode == -82) {
            return "不可接受的数字信封对称加密算法";
        } else if (errorCode == -83) {
            return "数字信封ContentInfo不匹配";
        } else if (errorCode == -84) {
            // -84 returns the same text as -69, so this text alone cannot tell the two codes
            // apart; only describeException keeps them apart, through its numeric prefix.
            return "SignedData签名进行签名运算失败";
        } else if (errorCode == -85) {
            return "SignedData的签名证书不匹配";
        } else if (errorCode == -86) {
            return "不可接受的SignedData签名算法";
        } else if (errorCode == -87) {
            return "SignedData的ContentInfo不匹配";
        } else if (errorCode == -88) {
            return "不可接受的SigningCert属性";
        } else if (errorCode == -89) {
            return "没有时间戳的配置";
        } else if (errorCode == -90) {
            return "不可接受的时间戳Hash算法";
        } else if (errorCode == -91) {
            return "不可接受的时间戳策略";
        } else if (errorCode == -92) {
            return "没有输入密码";
        } else if (errorCode == -93) {
            return "错误的设备ID";
        } else if (errorCode == -94) {
            return "不可接受的签名时间戳";
        } else if (errorCode == -95) {
            return "需要输入更多的数据，否则无法判断";
        } else if (errorCode == -96) {
            return "保存设备DLL文件失败";
        } else if (errorCode == -97) {
            return "验证RSA PSS参数失败";
        } else if (errorCode == -98) {
            return "验证TLS服务器证书失败";
        } else if (errorCode == -99) {
            return "既没有ATS_HASH_INDEX属性也没有ATS_HASH_INDEX_V3属";
        } else if (errorCode == 0) {
            return "失败";
        } else if (errorCode == -1) {
            return "无效参数";
        } else if (errorCode == -2) {
            return "无效句柄";
        } else if (errorCode == -3) {
            return "内存分配失败";
        } else if (errorCode == -4) {
            return "输出缓冲区太小";
        } else if (errorCode == -5) {
            return "密码错误";
        } else if (errorCode == -6) {
            return "已经存在";
        } else if (errorCode == -7) {
            return "不存在";
        } else if (errorCode == -8) {
            return "拒绝访问";
        } else if (errorCode == -9) {
            return "不支持";
        } else if (errorCode == 1) {
            return "成功";
        }

        // Fallback for any unlisted code, such as -100 or 7: it returns a generic exception text
        // and never throws or returns null.
        return "异常";
    }

    /**
     * Builds a "code\ttext" string from the exception's message, not from a numeric field, by
     * searching the message for "errorCode=" followed by a listed code. The first branch whose
     * substring occurs wins, so a message holding two codes reports the one tested earlier. Every
     * return path puts a tab after a code or 0, and the code contains no tab, so a caller can
     * split on the first tab even when the message itself contains tabs.
     */
    public static String describeException(PkiException exception) {

        // TextUtils.isEmpty is true for both null and the empty string, so a missing message never
        // reaches the contains calls below, which could not run on a null string.
        String msg = exception.getMessage();
        if (TextUtils.isEmpty(msg)) {
            // With no message there is no code to find, so the result reports 0 with the same
            // generic text that describeErrorCode gives for an unlisted code.
            return "0\t异常";
        }

        // Two-digit codes are checked before single-digit ones, since "errorCode=-1" is a prefix of "errorCode=-10" etc.
        if (msg.contains("errorCode=-10")) {
            // Each branch returns a fixed literal whose part before the tab repeats the matched
            // code, so the reported digits come from these literals and not from the message.
            return "-10\t未实现";
        }else if (msg.contains("errorCode=-11")) {
            return "-11\t超时";
        }else if (msg.contains("errorCode=-12")) {
            return "-12\t构造证书链失败";
        }else if (msg.contains("errorCode=-13")) {
            return "-13\t验证证书链失败";
        }else if (msg.contains("errorCode=-14")) {
            return "-14\t不在有效期内";
        }else if (msg.contains("errorCode=-15")) {
            return "-15\tCRL或OCSP不在有效期内";
        }else if (msg.contains("errorCode=-16")) {
            return "-16\t不符合安全环境的要求";
        }else if (msg.contains("errorCode=-17")) {
            return "-17\t没有装载UI的共享库";
        }else if (msg.contains("errorCode=-18")) {
            return "-18\t用户取消了操作";
        }else if (msg.contains("errorCode=-19")) {
            return "-19\t密码长度错误";
        }else if (msg.contains("errorCode=-20")) {
            return "-20\t密码格式错误";
        }else if (msg.contains("errorCode=-21")) {
            return "-21\t数据长度过大";
        }else if (msg.contains("errorCode=-22")) {
            return "-22\t密码没有被锁死";
        }else if (msg.contains("errorCode=-23")) {
            return "-23\t加密证书没有匹配的加密密钥对";
        } else if (msg.contains("errorCode=-24")) {
            return "-24\t签名证书没有匹配的密钥对";
        } else if (msg.contains("errorCode=-25")) {
            return "-25\t没有匹配的设备";
        } else if (msg.contains("errorCode=-26")) {
            return "-26\t没有匹配的密钥对";
        } else if (msg.contains("errorCode=-27")) {
            return "-27\t证书匹配表达式错误";
        } else if (msg.contains("errorCode=-28")) {
            return "-28\t没有根证书";
        } else if (msg.contains("errorCode=-29")) {
            return "-29\t没有合适的作废信息";
        } else if (msg.contains("errorCode=-30")) {
            return "-30\t没有合适的CA作废信息";
        } else if (msg.contains("errorCode=-31")) {
            return "-31\t验证MAC失败";
        } else if (msg.contains("errorCode=-32")) {
            return "-32\t验证SignedData时，至少一个SignerInfo成功，其他的失败";
        } else if (msg.contains("errorCode=-33")) {
            return "-33\t不支持HTTP";
        } else if (msg.contains("errorCode=-34")) {
            return "-34\t不支持LDAP";
        } else if (msg.contains("errorCode=-35")) {
            return "-35\t不是S/MIME";
        } else if (msg.contains("errorCode=-36")) {
            return "-36\t验证SignedData的证书失败";
        } else if (msg.contains("errorCode=-37")) {
            return "-37\tEnvelopedData格式错误";
        } else if (msg.contains("errorCode=-38")) {
            // Worked example: for a message "decrypt failed, errorCode=-38" the later test for
            // "errorCode=-3" would also match, but this branch is reached first and returns "-38"
            // with its text, not "-3" and the memory-allocation text.
            return "-38\tEnvelopedData解密对称密钥失败,请检查PIN码";
        } else if (msg.contains("errorCode=-39")) {
            return "-39\tEnvelopedData解密数据失败";
        } else if (msg.contains("errorCode=-40")) {
            return "-40\tEnvelopedData没有匹配的证书用于解密对称密钥";
        } else if (msg.contains("errorCode=-41")) {
            return "-41\tSignedData格式错误";
        } else if (msg.contains("errorCode=-42")) {
            return "-42\t验证SignedData的Content-Type失败";
        } else if (msg.contains("errorCode=-43")) {
            return "-43\t验证SignedData的Hash失败";
        } else if (msg.contains("errorCode=-44")) {
            return "-44\t验证SignedData的签名失败";
        } else if (msg.contains("errorCode=-45")) {
            return "-45\t没有签名证书用于验证SignedData的签名";
        } else if (msg.contains("errorCode=-46")) {
            return "-46\t验证证书路径的签名失败";
        } else if (msg.contains("errorCode=-47")) {
            return "-47\t验证证书路径的基本限制失败";
        } else if (msg.contains("errorCode=-48")) {
            return "-48\t验证证书路径的策略相关扩展失败";
        } else if (msg.contains("errorCode=-49")) {
            return "-49\t验证证书路径的名字和名字约束失败";
        } else if (msg.contains("errorCode=-50")) {
            return "-50\t验证证书路径时存在未知关键扩展";
        } else if (msg.contains("errorCode=-51")) {
            return "-51\t验证证书路径的KeyUsage失败";
        } else if (msg.contains("errorCode=-52")) {
            return "-52\t验证时间戳的MessageImprint失败";
        } else if (msg.contains("errorCode=-53")) {
            return "-53\t错误的填充数据";
        } else if (msg.contains("errorCode=-54")) {
            return "-54\t签名算法和密钥对不匹配";
        } else if (msg.contains("errorCode=-55")) {
            return "-55\t签名算法和公钥不匹配";
        } else if (msg.contains("errorCode=-56")) {
            return "-56\t加密算法和公钥不匹配";
        } else if (msg.contains("errorCode=-57")) {
            return "-57\t加密算法和密钥对不匹配";
        } else if (msg.contains("errorCode=-58")) {
            return "-58\t密钥协商算法和密钥对不匹配";
        } else if (msg.contains("errorCode=-59")) {
            return "-59\t错误的CRL的编码";
        } else if (msg.contains("errorCode=-60")) {
            return "-60\t错误的OCSP响应的编码";
        } else if (msg.contains("errorCode=-61")) {
            return "-61\tEnvelopedData错误的加密算法";
        } else if (msg.contains("errorCode=-62")) {
            return "-62\tEnvelopedData错误的加密证书";
        } else if (msg.contains("errorCode=-63")) {
            return "-63\tEnvelopedData加密出错";
        } else if (msg.contains("errorCode=-64")) {
            return "-64\t证书没有Subjet Key Id扩展";
        } else if (msg.contains("errorCode=-65")) {
            return "-65\t不是签名证书";
        } else if (msg.contains("errorCode=-66")) {
            return "-66\t不是加密证书";
        } else if (msg.contains("errorCode=-67")) {
            return "-67\t错误的属性的编码";
        } else if (msg.contains("errorCode=-68")) {
            return "-68\tSignedData签名进行Hash运算失败";
        } else if (msg.contains("errorCode=-69")) {
            return "-69\tSignedData签名进行签名运算失败";
        } else if (msg.contains("errorCode=-70")) {
            return "-70\tSignedData签名进行编码失败";
        } else if (msg.contains("errorCode=-71")) {
            return "-71\tSignedData签名创建SID失败";
        } else if (msg.contains("errorCode=-72")) {
            return "-72\tSignedData签名追加时间戳失败";
        } else if (msg.contains("errorCode=-73")) {
            return "-73\t获取时间戳失败";
        } else if (msg.contains("errorCode=-74")) {
            return "-74\t连接服务器失败";
        } else if (msg.contains("errorCode=-75")) {
            return "-75\tHTTP失败";
        } else if (msg.contains("errorCode=-76")) {
            return "-76\tLDAP失败";
        } else if (msg.contains("errorCode=-77")) {
            return "-77\t获取配置失败";
        } else if (msg.contains("errorCode=-78")) {
            return "-78\t获取公钥失败";
        } else if (msg.contains("errorCode=-79")) {
            return "-79\t转化为国密DER编码的SM2密文失败";
        } else if (msg.contains("errorCode=-80")) {
            return "-80\t错误的国密DER编码的SM2密文";
        } else if (msg.contains("errorCode=-81")) {
            return "-81\t获取密钥对失败";
        } else if (msg.contains("errorCode=-82")) {
            return "-82\t不可接受的数字信封对称加密算法";
        } else if (msg.contains("errorCode=-83")) {
            return "-83\t数字信封ContentInfo不匹配";
        } else if (msg.contains("errorCode=-84")) {
            return "-84\tSignedData签名进行签名运算失败";
        } else if (msg.contains("errorCode=-85")) {
            return "-85\tSignedData的签名证书不匹配";
        } else if (msg.contains("errorCode=-86")) {
            return "-86\t不可接受的SignedData签名算法";
        } else if (msg.contains("errorCode=-87")) {
            return "-87\tSignedData的ContentInfo不匹配";
        } else if (msg.contains("errorCode=-88")) {
            return "-88\t不可接受的SigningCert属性";
        } else if (msg.contains("errorCode=-89")) {
            return "-89\t没有时间戳的配置";
        } else if (msg.contains("errorCode=-90")) {
            return "-90\t不可接受的时间戳Hash算法";
        } else if (msg.contains("errorCode=-91")) {
            return "-91\t不可接受的时间戳策略";
        } else if (msg.contains("errorCode=-92")) {
            return "-92\t没有输入密码";
        } else if (msg.contains("errorCode=-93")) {
            return "-93\t错误的设备ID";
        } else if (msg.contains("errorCode=-94")) {
            return "-94\t不可接受的签名时间戳";
        } else if (msg.contains("errorCode=-95")) {
            return "-95\t需要输入更多的数据，否则无法判断";
        } else if (msg.contains("errorCode=-96")) {
            return "-96\t保存设备DLL文件失败";
        } else if (msg.contains("errorCode=-97")) {
            return "-97\t验证RSA PSS参数失败";
        } else if (msg.contains("errorCode=-98")) {
            return "-98\t验证TLS服务器证书失败";
        } else if (msg.contains("errorCode=-99")) {
            // -99 is the last two-digit code; the chain tries 0 and the single digits only after
            // all ninety two-digit tests have failed.
            return "-99\t既没有ATS_HASH_INDEX属性也没有ATS_HASH_INDEX_V3属";
        } else if (msg.contains("errorCode=0")) {
            // "errorCode=0" cannot be a prefix of any negative code, so its place before the
            // single-digit tests does not matter. A match yields "0\t" plus the fixed failure
            // text, which has the same prefix as the fallback but not the raw message.
            return "0\t失败";
        }else if (msg.contains("errorCode=-1")) {
            return "-1\t无效参数";
        } else if (msg.contains("errorCode=-2")) {
            return "-2\t无效句柄";
        } else if (msg.contains("errorCode=-3")) {
            return "-3\t内存分配失败";
        } else if (msg.contains("errorCode=-4")) {
            return "-4\t输出缓冲区太小";
        } else if (msg.contains("errorCode=-5")) {
            return "-5\t密码错误";
        } else if (msg.contains("errorCode=-6")) {
            return "-6\t已经存在";
        } else if (msg.contains("errorCode=-7")) {
            return "-7\t不存在";
        } else if (msg.contains("errorCode=-8")) {
            return "-8\t拒绝访问";
        } else if (msg.contains("errorCode=-9")) {
            // -9 is the last test. A message holding "errorCode=1" (the success code), any other
            // positive code, or no "errorCode=" text at all goes on to the fallback below, because
            // each pattern above needs a minus sign or a zero.
            return "-9\t不支持";
        }

        // Fallback keeps the whole message after "0\t", so a message "device not found" gives
        // "0\tdevice not found". Unlike describeErrorCode, it does not replace the text with a
        // generic one, and a caller cannot tell this result from a real code 0 by the prefix
        // alone.
        return "0\t" + msg;
    }
}
