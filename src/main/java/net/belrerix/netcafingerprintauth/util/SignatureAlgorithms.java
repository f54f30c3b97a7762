/*
 * Maps the integer algorithm codes 2, 4 and 6 to RSA signature algorithm names and to their OIDs
 * using two parallel switches, which must stay in step when a code is added. Any other code yields
 * an empty string rather than null.
 */
package net.belrerix.netcafingerprintauth.util;

/**
 * describe:签名算法标识符
 */
public class SignatureAlgorithms {


    /**
     * 算法名称
     */
    public static String algorithmName(int algorithm) {
        // Unknown codes fall through to the default case and return this empty string, so callers
        // should check isEmpty rather than null.
        String algorithmName = "";
        switch (algorithm) {
            case 2:
                algorithmName = "SHA1withRSA";
                break;
            case 4:
                algorithmName = "SHA256withRSA";
                break;
            case 6:
                algorithmName = "SHA512withRSA";
                break;
            default:
                break;
        }
        return algorithmName;
    }




    /**
     * 算法对应的OID
     */
    public static String algorithmOid(int algorithm) {
        // Mirrors algorithmName case for case: code 4 gives SHA256withRSA there and
        // 1.2.840.113549.1.1.11 here.
        String algorithmOid = "";
        switch (algorithm) {
            case 2:
                algorithmOid =  "1.2.840.113549.1.1.5";
                break;
            case 4:
                algorithmOid =  "1.2.840.113549.1.1.11";
                break;
            case 6:
                algorithmOid =  "1.2.840.113549.1.1.13";
                break;
            default:
                break;
        }
        return algorithmOid;
    }




}
