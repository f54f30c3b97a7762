/*
 * Maps integer error codes to fixed message strings and builds PkiException objects for callers in
 * the Android crypto layer. Each factory method first records a code through Util.setLastError,
 * printing and ignoring any exception from that call, then returns the exception rather than
 * throwing it, so the caller decides whether to throw. Negative codes -1 to -95 and a separate set
 * of positive codes share one static table that is filled once when the class loads.
 */
package net.belrerix.pki.crypto.android.util;

import java.util.HashMap;

import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.Util;
import net.belrerix.pki.PkiException;

public class ErrorMessages {
    /**
     * Filled by an instance initializer in an anonymous HashMap subclass, so all entries exist
     * before any static method runs; no shown code writes to it afterwards. Looking up a code that
     * is not a key yields null.
     */
    private static HashMap<Integer, String> messages = new HashMap<Integer, String>() {
        {
            // General errors
            put(-1, "无效的参数");
            put(-2, "无效的句柄");
            put(-3, "内存分配失败");
            put(-4, "输出缓冲区太小");
            put(-5, "密码错误");
            put(-6, "已经存在");
            put(-7, "不存在");
            put(-8, "拒绝访问");
            put(-9, "不支持");
            put(-10, "未实现");
            put(-11, "超时");
            put(-12, "构造证书链失败");

            put(-13, "验证证书链失败");
            put(-14, "不在有效期内");
            put(-15, "CRL或OCSP不在有效期内");
            put(-16, "不符合安全环境的要求");
            put(-17, "没有装载UI的共享库");
            put(-18, "用户取消了操作");
            put(-19, "密码长度错误");
            put(-20, "密码格式错误");
            put(-21, "数据长度过大");
            put(-22, "密码没有被锁死");

            put(-23, "加密证书没有匹配的加密密钥对");
            put(-24, "签名证书没有匹配的密钥对");
            put(-25, "没有匹配的设备");
            put(-26, "没有匹配的密钥对");
            put(-27, "证书匹配表达式错误");
            put(-28, "没有根证书");
            put(-29, "没有合适的作废信息");
            put(-30, "没有合适的CA作废信息");
            put(-31, "验证MAC失败");
            put(-32, "验证SignedData时，至少一个SignerInfo成功，其他的失败");
            put(-33, "不支持HTTP");
            put(-34, "不支持LDAP");
            put(-35, "不是S/MIME");
            put(-36, "验证SignedData的证书失败");
            put(-37, "EnvelopedData格式错误");
            put(-38, "EnvelopedData解密对称密钥失败");
            put(-39, "EnvelopedData解密数据失败");
            put(-40, "EnvelopedData没有匹配的证书用于解密对称密钥");
            put(-41, "SignedData格式错误");
            put(-42, "验证SignedData的Content-Type失败");
            put(-43, "验证SignedData的Hash失败");
            put(-44, "验证SignedData的签名失败");
            put(-45, "没有签名证书用于验证SignedData的签名");
            put(-46, "验证证书路径的签名失败");
            put(-47, "验证证书路径的基本限制失败");
            put(-48, "验证证书路径的策略相关扩展失败");
            put(-49, "验证证书路径的名字和名字约束失败");
            put(-50, "验证证书路径时存在未 知关键扩展");
            put(-51, "验证证书路径的KeyUsage失败");
            put(-52, "验证时间戳的MessageImprint失败");
            put(-53, "错误的填充数据");
            put(-54, "签名算法和密钥对不匹配");
            put(-55, "签名算法和公钥不匹配");
            put(-56, "加密算法和公钥不匹配");
            put(-57, "加密算法和密钥对不匹配");
            put(-58, "密钥协商算法和密钥对不匹配");
            put(-59, "错误的CRL的编码");
            put(-60, "错误的OCSP响应的编码");
            put(-61, "EnvelopedData错误的加密算法");
            put(-62, "EnvelopedData错误的加密证书");
            put(-63, "EnvelopedData加密出错");
            put(-64, "证书没有Subjet Key Id扩展");
            put(-65, "不是签名证书");
            put(-66, "不是加密证书");
            put(-67, "错误的属性的编码");
            put(-68, "SignedData签名进行Hash运算失败");
            put(-69, "SignedData签名进行签名运算失败");
            put(-70, "SignedData签名进行编码失败");
            put(-71, "SignedData签名创建SID失败");
            put(-72, "SignedData签名追加时间戳失败");
            put(-73, "获取时间戳失败");
            put(-74, "连接服务器失败");
            put(-75, "HTTP失败");
            put(-76, "LDAP失败");
            put(-77, "获取配置失败");
            put(-78, "获取公钥失败");
            put(-79, "转化为国密DER编码的SM2密文失败");
            put(-80, "错误的国密DER编码的SM2密文");
            put(-81, "获取密钥对失败");
            put(-82, "不可接受的数字信封对称加密算法");
            put(-83, "数字信封ContentInfo不匹配");
            put(-84, "SignedData的原文不匹配");
            put(-85, "SignedData的签名证书不匹配");
            put(-86, "不可接受的SignedData签名算法");
            put(-87, "SignedData的ContentInfo不匹配");
            put(-88, "不可接受的SigningCert属性");
            put(-89, "没有时间戳的配置");
            put(-90, "不可接受的时间戳Hash算法");
            put(-91, "不可接受的时间戳策略");
            put(-92, "没有输入密码");
            put(-93, "错误的设备ID");
            put(-94, "不可接受的签名时间戳");
            put(-95, "需要输入更多的数据，否则无法判断");

            // Specific message about device / user
            put(65536, "应用密码错误");
            put(131072, "打开设备库失败");
            put(131073, "在设备库进行过滤失败");
            put(131074, "错误的设备类型");
            put(131075, "索引值超出了范围");
            put(131076, "验证设备DLL签名失败");
            put(131077, "装载设备DLL签名失败");
            put(131078, "DeviceGetAllDevices失败");
            put(131079, "获取第一个设备失败");
            put(131080, "加锁失败");
            put(131081, "解锁失败");
            put(131082, "获取密钥对数目失败");
            put(131083, "获取密钥对失败");
            put(131084, "错误的SubjectPublicKeyInfo的编码");
            put(131085, "错误的公钥证书的编码");
            put(131086, "错误的公钥证书使用目的");
            put(131087, "部分的公钥");
            put(131088, "错误的PFX的编码");
            put(131089, "错误的PFX的密码");
            put(131090, "解密PFX出错");
            put(131091, "错误的P10的编码");
            put(131092, "没有时间戳");
            put(131093, "使用了内置的软件设备");
            put(131094, "时间戳的Hash值不匹配");
            put(131095, "不是字符串类型的扩展");
            put(131096, "字符串类型的扩展编码错误");
        }
    };

    /**
     * Records -9 as the last error and returns the UnsupportedException subtype with the same text
     * as the table entry for -9, so callers can catch unsupported operations separately from other
     * PkiException cases.
     */
    public static PkiException unsupportedError() {
        // A failure while recording the last error is only printed, so the exception object is
        // still returned.
        try {
            Util.setLastError(-9);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new UnsupportedException("不支持");
    }

    /**
     * The last error is set to the given code even when the table has no entry for it; for
     * example, errorFromCode(-96) records -96 but passes null as the message, because -96 is not a
     * key.
     */
    public static PkiException errorFromCode(int code) {
        try {
            // Done before the exception is built, so the recorded code is in place by the time the
            // caller receives the returned exception.
            Util.setLastError(code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new PkiException(messages.get(code));
    }

    /**
     * Records 0 rather than a table code and uses the caller's text unchanged, for failures that
     * have no numbered entry.
     */
    public static PkiException errorFromMessage(String message) {
        try {
            Util.setLastError(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new PkiException(message);
    }

    /**
     * Plain lookup that leaves the last error untouched; returns null for any code outside the
     * table, such as 0 or -96.
     */
    public static String getMessage(int code) {
        return messages.get(code);
    }
}
