/*
 * Scene id shared by the SOTER key, signing and key-removal calls.
 */
package net.belrerix.netcafingerprintauth.auth.soter;

public class AuthConstants {
    public static int scene = 18;//认证场景
}
