/*
 * Wraps a certificate held by a native library as a long handle, hCert, and exposes its fields,
 * keys and checks to Java. Each public constructor turns its input into bytes and hands them to
 * the native parser newCert. init then copies the version, key usage, DER and PEM into fields
 * before storing the handle. Later getters either return those cached copies or pass hCert to a
 * static native call and decode the returned UTF-8 bytes. The object owns hCert and any KeyPair
 * kept in keypair: free releases both and zeroes the handle, and finalize calls free; the verify
 * methods also refresh revtime, which getRevokeInfo reports.
 */
package net.belrerix.pki;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

public final class Certificate implements Cloneable, Freeable {
    /**
     * Attribute ids, passed as the id argument of getAttribute, getIntegerAttribute,
     * getMultipleValueAttribute and getHashAttribute. Several methods below pass them by name or
     * by the same literal number; for example, getIssuer passes 8, which is ATTRIBUTE_ISSUER, and
     * getSubjectCN passes 20, which is ATTRIBUTE_SUBJECT_CN.
     */
    public static final int ATTRIBUTE_CAISSUERS_URL = 89;
    public static final int ATTRIBUTE_CAREPOSITORY_URL = 108;
    public static final int ATTRIBUTE_CERT_CLASS = 99;
    public static final int ATTRIBUTE_CERT_CLASS_EXT_VALUE = 100;
    public static final int ATTRIBUTE_CERT_POLICY_OID = 61;
    public static final int ATTRIBUTE_CHECK_PRIVKEY = 54;
    public static final int ATTRIBUTE_CRICAL_EXTENSIONS = 95;
    public static final int ATTRIBUTE_CRL_URL = 56;
    public static final int ATTRIBUTE_CSP_NAME = 55;
    public static final int ATTRIBUTE_DELTA_CRL_URL = 57;
    public static final int ATTRIBUTE_DNS_NAME = 60;
    public static final int ATTRIBUTE_ENTERPRISEID_ITEMS = 106;
    public static final int ATTRIBUTE_ENTITY_UNIQUE_ID = 117;
    public static final int ATTRIBUTE_EXTENDED_KEY_USAGE = 62;
    public static final int ATTRIBUTE_EX_DEPARTMENT = 25;
    public static final int ATTRIBUTE_EX_DEVICE_SN = 42;
    public static final int ATTRIBUTE_EX_DEVICE_TYPE = 41;
    public static final int ATTRIBUTE_EX_EMAIL = 26;
    public static final int ATTRIBUTE_EX_EXTRA_INFO = 110;
    public static final int ATTRIBUTE_EX_FRIENDLY_NAME = 22;
    public static final int ATTRIBUTE_EX_NAME = 23;
    public static final int ATTRIBUTE_EX_ORGANIZATION = 24;
    public static final int ATTRIBUTE_GB_IDENTITY_CODE = 94;
    public static final int ATTRIBUTE_GET_KEYPAIR_HADNLE_NEED_PWD = 27;
    public static final int ATTRIBUTE_HASH_ISSUER = 45;
    public static final int ATTRIBUTE_HASH_PUBKEY = 47;
    public static final int ATTRIBUTE_HASH_SUBJECT = 46;
    public static final int ATTRIBUTE_HASH_SUBJECT_PUBKEY_INFO = 63;
    public static final int ATTRIBUTE_HAS_PRIVKEY = 7;
    public static final int ATTRIBUTE_IDENTIFY_ITEMS = 105;
    public static final int ATTRIBUTE_IN_VALIDITY = 34;
    public static final int ATTRIBUTE_IP = 59;
    public static final int ATTRIBUTE_ISSUER = 8;
    public static final int ATTRIBUTE_ISSUER_AND_SERIALNUMBER = 96;
    public static final int ATTRIBUTE_ISSUER_C = 10;
    public static final int ATTRIBUTE_ISSUER_CN = 13;
    public static final int ATTRIBUTE_ISSUER_DC = 83;
    public static final int ATTRIBUTE_ISSUER_DISPLAY_NAME = 9;
    public static final int ATTRIBUTE_ISSUER_DN_QUALIFIER = 67;
    public static final int ATTRIBUTE_ISSUER_EMAIL = 14;
    public static final int ATTRIBUTE_ISSUER_GENERATION_QUALIFIER = 81;
    public static final int ATTRIBUTE_ISSUER_GIVEN_NAME = 75;
    public static final int ATTRIBUTE_ISSUER_HEX_ENCODE = 53;
    public static final int ATTRIBUTE_ISSUER_INITIALS = 77;
    public static final int ATTRIBUTE_ISSUER_L = 38;
    public static final int ATTRIBUTE_ISSUER_LDAP_NAME = 48;
    public static final int ATTRIBUTE_ISSUER_O = 11;
    public static final int ATTRIBUTE_ISSUER_ORGANIZATION_IDENTIFIER = 114;
    public static final int ATTRIBUTE_ISSUER_OU = 12;
    public static final int ATTRIBUTE_ISSUER_PSEUDONYM = 79;
    public static final int ATTRIBUTE_ISSUER_REVERSE = 97;
    public static final int ATTRIBUTE_ISSUER_SN = 69;
    public static final int ATTRIBUTE_ISSUER_ST = 37;
    public static final int ATTRIBUTE_ISSUER_STREET = 87;
    public static final int ATTRIBUTE_ISSUER_SURNAME = 73;
    public static final int ATTRIBUTE_ISSUER_TELEPHONE_NUMBER = 112;
    public static final int ATTRIBUTE_ISSUER_TITLE = 71;
    public static final int ATTRIBUTE_ISSUER_UID = 85;
    public static final int ATTRIBUTE_ISSUER_XMLSIG_NAME = 49;
    public static final int ATTRIBUTE_KEYPAIR_INFO_STRING = 103;
    public static final int ATTRIBUTE_KEYUSAGE = 6;
    public static final int ATTRIBUTE_BELRERIX_SUBJECT_UNIQUE_ID = 102;
    public static final int ATTRIBUTE_OCSP_REQ_ENCODE = 116;
    public static final int ATTRIBUTE_OCSP_REQ_ENCODE_NO_NONCE = 116;
    public static final int ATTRIBUTE_OCSP_URL = 58;
    public static final int ATTRIBUTE_PREVCERT_THUMBPRINT = 29;
    public static final int ATTRIBUTE_PRIVATE_ISCSP = 35;
    public static final int ATTRIBUTE_PUBKEYALGO = 4;
    public static final int ATTRIBUTE_PUBKEYBITS = 5;
    public static final int ATTRIBUTE_PUBKEY_ECCCURVE = 43;
    public static final int ATTRIBUTE_REGISTEREDID = 111;
    public static final int ATTRIBUTE_RSAPSS_PARAM = 107;
    public static final int ATTRIBUTE_SHENZHEN_SUBJECT_UNIQUE_ID = 101;
    public static final int ATTRIBUTE_SIGNALGO = 3;
    public static final int ATTRIBUTE_SMIMECAPABILITIES = 65;
    public static final int ATTRIBUTE_SN_DEC = 32;
    public static final int ATTRIBUTE_SN_HEX = 33;
    public static final int ATTRIBUTE_SUBJECT = 15;
    public static final int ATTRIBUTE_SUBJECT_BUSINESS_CATEGORY = 93;
    public static final int ATTRIBUTE_SUBJECT_C = 17;
    public static final int ATTRIBUTE_SUBJECT_CN = 20;
    public static final int ATTRIBUTE_SUBJECT_DC = 84;
    public static final int ATTRIBUTE_SUBJECT_DISPLAY_NAME = 16;
    public static final int ATTRIBUTE_SUBJECT_DN_QUALIFIER = 68;
    public static final int ATTRIBUTE_SUBJECT_EMAIL = 21;
    public static final int ATTRIBUTE_SUBJECT_GENERATION_QUALIFIER = 82;
    public static final int ATTRIBUTE_SUBJECT_GIVEN_NAME = 76;
    public static final int ATTRIBUTE_SUBJECT_HEX_ENCODE = 52;
    public static final int ATTRIBUTE_SUBJECT_INITIALS = 78;
    public static final int ATTRIBUTE_SUBJECT_JURISDICTION_C = 92;
    public static final int ATTRIBUTE_SUBJECT_JURISDICTION_L = 90;
    public static final int ATTRIBUTE_SUBJECT_JURISDICTION_ST = 91;
    public static final int ATTRIBUTE_SUBJECT_KEYID = 66;
    public static final int ATTRIBUTE_SUBJECT_L = 40;
    public static final int ATTRIBUTE_SUBJECT_LDAP_NAME = 50;
    public static final int ATTRIBUTE_SUBJECT_O = 18;
    public static final int ATTRIBUTE_SUBJECT_ORGANIZATION_IDENTIFIER = 115;
    public static final int ATTRIBUTE_SUBJECT_OU = 19;
    public static final int ATTRIBUTE_SUBJECT_PSEUDONYM = 80;
    public static final int ATTRIBUTE_SUBJECT_REVERSE = 98;
    public static final int ATTRIBUTE_SUBJECT_SN = 70;
    public static final int ATTRIBUTE_SUBJECT_ST = 39;
    public static final int ATTRIBUTE_SUBJECT_STREET = 88;
    public static final int ATTRIBUTE_SUBJECT_SURNAME = 74;
    public static final int ATTRIBUTE_SUBJECT_TELEPHONE_NUMBER = 113;
    public static final int ATTRIBUTE_SUBJECT_TITLE = 72;
    public static final int ATTRIBUTE_SUBJECT_UID = 86;
    public static final int ATTRIBUTE_SUBJECT_XMLSIG_NAME = 51;
    public static final int ATTRIBUTE_THUMBPRINT = 44;
    public static final int ATTRIBUTE_TIMESTAMPING_URL = 109;
    public static final int ATTRIBUTE_UPN = 36;
    public static final int ATTRIBUTE_USER_CERT_SERVICE_ID = 104;
    public static final int ATTRIBUTE_VALIDITY_END = 31;
    public static final int ATTRIBUTE_VALIDITY_START = 30;
    public static final int ATTRIBUTE_VERSION = 2;
    public static final int CERT_ATTRIBUTE_TYPE_HASH = 4;
    public static final int CERT_ATTRIBUTE_TYPE_INT = 1;
    public static final int CERT_ATTRIBUTE_TYPE_MULTI_VALUE_STRING = 3;
    public static final int CERT_ATTRIBUTE_TYPE_SINGLE_VALUE_STRING = 2;
    public static final int CERT_ATTRIBUTE_TYPE_UNKNOWN = -1;
    /**
     * Certificate class codes, from 0 for unknown up to 12; getCertClass returns the integer
     * attribute read with ATTRIBUTE_CERT_CLASS for comparison with these.
     */
    public static final int CERT_CLASS_CA = 3;
    public static final int CERT_CLASS_CODESIGN = 12;
    public static final int CERT_CLASS_EMPLOYEE = 8;
    public static final int CERT_CLASS_INDIVIDUAL = 9;
    public static final int CERT_CLASS_OCSP = 5;
    public static final int CERT_CLASS_ORGANIZATION = 6;
    public static final int CERT_CLASS_SELFISSUER = 2;
    public static final int CERT_CLASS_SELFSIGN = 1;
    public static final int CERT_CLASS_SERVER = 10;
    public static final int CERT_CLASS_SMIME = 11;
    public static final int CERT_CLASS_TSA = 4;
    public static final int CERT_CLASS_UNKNOWN = 0;
    public static final int CERT_STATUS_UNREVOKED = 1;
    /**
     * Each version code is one less than the version number in its name, so V3 is 2; getVersion
     * returns the code cached in init for comparison with these.
     */
    public static final int CERT_VERSION_V1 = 0;
    public static final int CERT_VERSION_V2 = 1;
    public static final int CERT_VERSION_V3 = 2;
    /**
     * Key usage values are single powers of two from 1 to 256, so they can be combined with OR;
     * CONTENTCOMMITMENT and NONREPUDIATION share the value 2.
     */
    public static final int KEYUSAGE_CONTENTCOMMITMENT = 2;
    public static final int KEYUSAGE_CRLSIGN = 64;
    public static final int KEYUSAGE_DATAENCIPHERMENT = 8;
    public static final int KEYUSAGE_DECIPHERONLY = 256;
    public static final int KEYUSAGE_DIGITALSIGNATURE = 1;
    public static final int KEYUSAGE_ENCIPHERONLY = 128;
    public static final int KEYUSAGE_KEYAGREEMENT = 16;
    public static final int KEYUSAGE_KEYCERTSIGN = 32;
    public static final int KEYUSAGE_KEYENCIPHERMENT = 4;
    public static final int KEYUSAGE_NONREPUDIATION = 2;
    /**
     * Purpose codes are the distinct low bits 1, 2 and 4.
     */
    public static final int PURPOSE_ENCRYPT = 1;
    public static final int PURPOSE_KEYAGREEMENT = 4;
    public static final int PURPOSE_SIGN = 2;
    /**
     * 268435458 is 0x10000002, which is the bit 0x10000000 (the value of
     * SEARCH_KEYPAIR_FLAG_DEVICE) ORed with PURPOSE_SIGN.
     */
    public static final int PURPOSE_VERIFY_OLD_DATA = 268435458;
    /**
     * The three search flags are the distinct high bits 0x40000000, 0x10000000 and 0x20000000,
     * clear of the low purpose bits.
     */
    public static final int SEARCH_KEYPAIR_FLAG_CURRENT_USER = 1073741824;
    public static final int SEARCH_KEYPAIR_FLAG_DEVICE = 268435456;
    public static final int SEARCH_KEYPAIR_FLAG_LOCAL_MACHINE = 536870912;
    /**
     * Revocation status codes: verify treats a result of 0 or -2 as revoked and parses the
     * revocation time, while verifyWithCrl and verifyWithOcsp do so only for 0.
     */
    public static final int STATUS_CA_REVOKED = -2;
    public static final int STATUS_REVOKED = 0;
    public static final int STATUS_UNDETERMINED = -1;
    /**
     * Verify flags are the bits 1, 2, 4, 16 and 32, so several can be ORed into the flag passed to
     * verify.
     */
    public static final int STATUS_VERIFY_FLAG_ONLINE = 2;
    public static final int STATUS_VERIFY_FLAG_VERIFY_CACERT_REVOKE = 4;
    public static final int STATUS_VERIFY_FLAG_VERIFY_CRL = 32;
    public static final int STATUS_VERIFY_FLAG_VERIFY_OCSP = 16;
    public static final int STATUS_VERIFY_FLAG_VERIFY_REVOKE = 1;
    public static final int USERCERT_TYPE_ENCRYPT = 1;
    public static final int USERCERT_TYPE_SIGN = 2;

    /**
     * DER bytes read from the native handle once in init. derEncode hands out this same array, and
     * computeThumbprint and toX509Certificate read it, so callers must not change its contents.
     */
    private byte[] der;
    /**
     * Native certificate handle; 0 means none, both while a constructor runs and after free. It is
     * package-private, and verifyWithOcsp reads it directly from another Certificate.
     */
    long hCert;
    /**
     * Key pair owned by this object, set by setKeyPair or copied by clone and dup, and released by
     * free. The KeyPair objects returned by getKeyPair are not stored here.
     */
    KeyPair keypair;
    /**
     * Key usage bits read once in init; getKeyUsage returns this snapshot without asking native
     * code again.
     */
    private int keyUsage;
    /**
     * Created first in every constructor, before anything can fail, so free and finalize can log
     * even on an object whose construction stopped early.
     */
    private final Logger logger;
    /**
     * PEM text built in init from der with the CERTIFICATE label; pemEncode returns it and log
     * writes it.
     */
    private String pem;
    /**
     * Revocation reason reported by getRevokeInfo; no statement in this class assigns it, so
     * within the Java code shown it keeps its default of 0.
     */
    private int reason;
    /**
     * Revocation time, null until a verify method sees a revoked result and parses revtimevalue
     * into it.
     */
    private Date revtime;
    /**
     * Raw generalized-time bytes that the verify methods parse into revtime; no statement in this
     * class assigns it.
     */
    private byte[] revtimevalue;
    /**
     * Version code read once in init, for comparison with the CERT_VERSION constants.
     */
    private int version;

    static {
        // Loads the native library when the class is initialised, before any native method here
        // can be called.
        Util.loadNativeLibrary();
    }

    /**
     * Returns the first value of a multi-valued DN attribute, or null when the attribute has no
     * values or when getMultipleValueAttribute throws. The latter happens, among other cases, for
     * an id that is not multi-valued. A name with two OU entries therefore yields only the first.
     */
    private String GetDNItem(int item_id) {
        try {
            String[] b = getMultipleValueAttribute(item_id);
            return b.length > 0 ? b[0] : null;
        } catch (PkiException e) {
            return null;
        }
    }

    // Counts the NUL-terminated strings in the buffer; a double NUL ends the list.
    private static int GetStringArrayCount(byte[] a) {
        // ch holds the previous byte and starts at 1, so a NUL at index 0 counts as an empty
        // string instead of ending the list. Worked example: bytes a,b,0,c,0,0 give a count of 2
        // and stop at index 5, while 0,0 give a count of 1. Bytes after the last NUL that have no
        // terminator are not counted.
        int nStrCount = 0;
        byte ch = 1;
        int i = 0;
        while (i < a.length) {
            byte b = a[i];
            if (b == (byte) 0) {
                if (ch == (byte) 0) {
                    break;
                }
                nStrCount++;
            }
            i++;
            ch = b;
        }
        return nStrCount;
    }

    /**
     * Returns the length of each of the first nArrayCount strings, NUL excluded; nStrLen is the
     * running index just past the last NUL read. For a,b,0,c,0,0 and a count of 2, the first pass
     * ends with nStrLen 3, giving length 3-0-1 = 2. The second pass ends with nStrLen 5, giving
     * 5-3-1 = 1. nArrayCount must not exceed the GetStringArrayCount result, or the inner loop
     * reads past the array.
     */
    private static int[] GetStringArrayLengthArray(byte[] a, int nArrayCount) {
        int[] nArray = new int[nArrayCount];
        int i = 0;
        int nStrLen = 0;
        int nTotalLen = 0;
        while (i < nArrayCount) {
            byte b;
            do {
                b = a[nStrLen];
                nStrLen++;
            } while (b != (byte) 0);
            // Subtracts the start offset and the terminating NUL, so an empty string gets length
            // 0.
            nArray[i] = (nStrLen - nTotalLen) - 1;
            i++;
            nTotalLen = nStrLen;
        }
        return nArray;
    }

    /**
     * Returns handles for the chain, or null; buildCertPath() wraps each one in a Certificate that
     * then owns it.
     */
    private static native long[] buildCertPath(long hCert);

    private static native byte[] decrypt(long hCert, byte[] data);

    /**
     * Produces a second native handle for clone and dup; 0 signals failure.
     */
    private static native long dupCert(long hCert);

    private static native byte[] encrypt(long hCert, byte[] data);

    private static native byte[] findExtension(long hCert, byte[] oid);

    /**
     * Releases a native handle; called by free, by init when reading fails, and by the cleanup in
     * buildCertPath.
     */
    static native void freeCert(long hCert);

    public static native int getAttributeType(int id);

    private static native byte[] getDEREncode(long hCert);

    private static native long getDefaultCertificate(int purpose);

    /**
     * Looks up the default certificate for a purpose. When isCurrentUser is false, bit 0x8000 is
     * added to purpose, the same bit setDefaultCertificate adds. With PURPOSE_SIGN the native call
     * gets 2 for the current user and 0x8002 = 32770 otherwise. Returns null when no handle comes
     * back or the handle cannot be wrapped; a returned object owns its handle until free.
     */
    public static Certificate getDefaultCertificate(boolean isCurrentUser, int purpose) {
        Logger logger = LoggerFactory.getLogger(Certificate.class);
        logger.debug("Enter getDefaultCertificate (boolean isCurrentUser,int purpose),isCurrentUser={},purpose={}", isCurrentUser ? "true" : "false", new Integer(purpose));
        long hCert = getDefaultCertificate(!isCurrentUser ? purpose | 0x8000 : purpose);
        if (hCert == 0) {
            logger.debug("Leave getDefaultCertificate (boolean isCurrentUser,int purpose),return null");
            return null;
        }
        try {
            // Wrapping comes before logging, so log prints the PEM that init cached.
            Certificate cert = new Certificate(hCert);
            logger.debug("Leave getDefaultCertificate (boolean isCurrentUser,int purpose),hCert={}", new Long(hCert));
            cert.log(logger);
            return cert;
        } catch (Exception e) {
            logger.warn("getDefaultCertificate (boolean isCurrentUser,int purpose) catch exception", e);
            logger.debug("Leave getDefaultCertificate (boolean isCurrentUser,int purpose),return null");
            // hCert is not freed here: a failed constructor has released it, else cert owns it
            return null;
        }
    }

    private static native byte[] getHashAttribute(long hCert, int id, int hashAlgo);

    private static native long getIntegerAttribute(long hCert, int id);

    private static native long getKeyPair(long hCert, int flag, int purpose, byte[] pwd);

    private static native long getKeyPair(long hCert, byte[] pwd);

    // Splits a buffer of NUL-terminated UTF-8 strings into an array.
    static String[] getMultipleValueAttribute(byte[] a) throws PkiException {
        // A count of 0, meaning an empty buffer or one with no NUL at all, returns an empty array
        // rather than null; a buffer of 0,0 gives one empty string.
        int nStrCount = GetStringArrayCount(a);
        if (nStrCount == 0) {
            return new String[0];
        }
        String[] strDes = new String[nStrCount];
        int[] nLen = GetStringArrayLengthArray(a, nStrCount);
        // i is the read position in a and moves one step per copied byte plus one per terminator,
        // so it stays aligned with the lengths from GetStringArrayLengthArray.
        int i = 0;
        for (int k = 0; k < nStrCount; k++) {
            if (nLen[k] != 0) {
                byte[] bytes = new byte[nLen[k]];
                int l = 0;
                while (l < nLen[k]) {
                    bytes[l] = a[i];
                    l++;
                    i++;
                }
                try {
                    strDes[k] = new String(bytes, "UTF-8");
                } catch (Exception e) {
                    // An unsupported charset surfaces as PkiException, the same type the callers
                    // already declare.
                    throw new PkiException("获取的数据编码不对");
                }
            } else {
                // A zero length becomes an empty string; its terminator is still skipped by the
                // increment below.
                strDes[k] = "";
            }
            // Steps over the NUL after each string; for a,b,0,c,0 the copies read indices 0-1 and
            // then 3, while i passes over 2 and 4.
            i++;
        }
        return strDes;
    }

    private static native byte[] getPEMEncode(long hCert);

    private static native long getPublicKey(long hCert, int purpose);

    private static native int getSignAlgo(long hCert);

    private static native long getSignHandle(long hCert);

    private static native byte[] getStringAttribute(long hCert, int id);

    private static native byte[] getStringExtension(long hCert, byte[] oid);

    private static native long getUserCert(int type, byte[] condition);

    /**
     * Same as getUserCert(type, null), so no condition bytes are sent.
     */
    public static Certificate getUserCert(int type) {
        return getUserCert(type, (String) null);
    }

    /**
     * Finds a user certificate of the given type and sends condition as UTF-8 bytes, or null when
     * it is absent. Returns null when the native search gives 0 or the handle cannot be wrapped;
     * otherwise it returns a Certificate that owns the handle.
     */
    public static Certificate getUserCert(int type, String condition) {
        Logger logger = LoggerFactory.getLogger(Certificate.class);
        logger.debug("Enter getUserCert(int type,String condition),type={},condition={}", new Integer(type), condition);
        byte[] conditionBuf = null;
        if (condition != null) {
            try {
                conditionBuf = condition.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.debug("Leave getUserCert(int type,String condition) throw exception", e);
                return null;
            }
        }
        long hCert = getUserCert(type, conditionBuf);
        if (hCert == 0) {
            logger.debug("Leave getUserCert(int type,String condition) return null");
            return null;
        }
        try {
            return new Certificate(hCert);
        } catch (PkiException e) {
            // hCert is not freed here: the failed constructor has released it
            logger.debug("Leave getUserCert(int type,String condition) throw exception", e);
            return null;
        }
    }

    private static native long getVerifyHandle(long hCert);

    private static native boolean hasExtension(long hCert, byte[] oid);

    /**
     * Fills the cached fields from the handle in the order version, DER, PEM, key usage, and only
     * then stores the handle. On PkiException it releases the handle and rethrows, so the caller
     * must not free it again. For this reason the constructors and finders do not call freeCert
     * when construction fails.
     */
    private void init(long hCert) throws PkiException {
        try {
            if (false)
                throw (PkiException) null; // the natives below throw it from native code
            this.logger.debug("init(long hCert),hCert={}", new Long(hCert));
            this.version = (int) getIntegerAttribute(hCert, ATTRIBUTE_VERSION);
            this.der = getDEREncode(hCert);
            // The PEM is derived from the DER just read, so der must be fetched before this line.
            this.pem = net.belrerix.pki.encoding.Base64.pemEncode("CERTIFICATE", this.der);
            this.keyUsage = (int) getIntegerAttribute(hCert, ATTRIBUTE_KEYUSAGE);
        } catch (PkiException e) {
            this.logger.error("init(long hCert) throw exception", e);
            freeCert(hCert);
            throw e;
        }
        // Assigned only after every read succeeded, so a failed init leaves hCert at 0 and free or
        // finalize cannot release the handle a second time.
        this.hCert = hCert;
    }

    private static native boolean isExtensionCrical(long hCert, byte[] oid);

    /**
     * A true result means getMultipleValueAttribute(int) accepts the id and getAttribute returns
     * only the first of its values.
     */
    public static boolean isMultipleValueAttribute(int attr) {
        return isMultipleValueStringAttribute(attr);
    }

    private static native boolean isMultipleValueStringAttribute(int id);

    private static native boolean match(long hCert, byte[] expr);

    private static native boolean matchHost(long hCert, byte[] host);

    private static native boolean matchPublicKey(long hCert, long hPublicKey);

    private static native long newCert(byte[] data, int offset, int length);

    /**
     * Selects a certificate by uri and optional condition, both sent as UTF-8 bytes, with
     * condition sent as null when absent. An encoding failure, a 0 handle and a construction error
     * all yield null, so callers cannot tell the causes apart.
     */
    public static Certificate select(String uri, String condition) {
        byte[] uriBuf;
        byte[] conditionBuf;
        try {
            uriBuf = uri.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        try {
            conditionBuf = condition != null ? condition.getBytes("UTF-8") : null;
            long hCert = selectCert(uriBuf, conditionBuf);
            if (hCert == 0) {
                return null;
            }
            try {
                return new Certificate(hCert);
            } catch (PkiException e2) {
                return null;
            }
        } catch (UnsupportedEncodingException e3) {
            return null;
        }
    }

    private static native long selectCert(byte[] uri, byte[] condition);

    private static native void setDefault(long hCert, int purpose);

    private native void setKeypair(long hCert, long hKeyPair);

    private static native void setStringAttribute(long hCert, int id, byte[] value);

    private native int verifyCert(int flag, byte[] checkTime);

    private native boolean verifyUserPwd(long hCert, byte[] pwd);

    private native int verifyWithCrl(long hCrl, byte[] checkTime);

    private native int verifyWithCrl(byte[] crl, byte[] checkTime);

    private native int verifyWithOcsp(byte[] url, long hOcspCert);

    /**
     * Returns the index of the first NUL, which is the byte length of the first string, or -1 when
     * there is none; for a,b,0,c,0 it returns 2. With -1, the String constructor in getAttribute
     * throws, and that call ends in PkiException.
     */
    private int getStringLength(byte[] a) {
        int i = 0;
        while (i < a.length) {
            if (a[i] == (byte) 0) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Takes ownership of a handle already obtained from native code; the static finders,
     * buildCertPath, clone and dup use it. A 0 handle is refused before init, and init frees any
     * non-zero handle it cannot read, so callers never free the handle after an exception.
     */
    Certificate(long hCert) throws PkiException {
        this.logger = LoggerFactory.getLogger(getClass());
        // Kept at 0 until init succeeds; finalize can still run on an object whose constructor
        // threw, and free then has nothing to release.
        this.hCert = 0;
        if (hCert == 0) {
            throw new PkiException("Bad Cert Encode");
        }
        init(hCert);
    }

    /**
     * Parses the whole array; a null der fails with NullPointerException at der.length.
     */
    public Certificate(byte[] der) throws PkiException {
        this(der, 0, der.length);
    }

    /**
     * Parses length bytes from offset through newCert. A 0 result is refused before init; any
     * non-zero handle is then owned by this object, or released by init if reading it fails.
     */
    public Certificate(byte[] der, int offset, int length) throws PkiException {
        this.logger = LoggerFactory.getLogger(getClass());
        this.hCert = 0;
        this.logger.debug("Enter Certificate(byte[] data,int offset,int length),offset={},length={}", new Integer(offset), new Integer(length));
        long hNewCert = newCert(der, offset, length);
        if (hNewCert == 0) {
            this.logger.debug("Leave Certificate(byte[] data,int length),newCert return null");
            throw new PkiException("Bad Cert Encode");
        }
        init(hNewCert);
        this.logger.debug("Leave Certificate(byte[] data,int length),hCert={}", new Long(hNewCert));
    }

    /**
     * Sends the ASCII bytes of the text to the same newCert parser the byte constructors use; a
     * charset failure or a 0 handle becomes PkiException.
     */
    public Certificate(String pem) throws PkiException {
        this.logger = LoggerFactory.getLogger(getClass());
        this.hCert = 0;
        this.logger.debug("Enter Certificate(String data),data={}", pem);
        byte[] data;
        try {
            data = pem.getBytes("ASCII");
        } catch (Exception e) {
            this.logger.error("Certificate(String data) throw exception", e);
            this.logger.debug("Leave Certificate(String data)");
            throw new PkiException("Bad Cert Encode");
        }
        long hNewCert = newCert(data, 0, data.length);
        if (hNewCert == 0) {
            this.logger.debug("Leave Certificate(String data),newCert return null");
            throw new PkiException("Bad Cert Encode");
        }
        init(hNewCert);
        this.logger.debug("Leave Certificate(String data),hCert={}", new Long(hNewCert));
    }

    /**
     * Re-encodes the JCA certificate with getEncoded and parses those bytes natively, so the new
     * object keeps no reference to cert.
     */
    public Certificate(X509Certificate cert) throws PkiException {
        this.logger = LoggerFactory.getLogger(getClass());
        this.hCert = 0;
        this.logger.debug("Enter Certificate(X509Certificate cert)");
        byte[] data;
        try {
            data = cert.getEncoded();
        } catch (Exception e) {
            this.logger.error("Certificate(X509Certificate cert) throw exception", e);
            this.logger.debug("Leave Certificate(X509Certificate cert)");
            throw new PkiException("Bad Cert");
        }
        long hNewCert = newCert(data, 0, data.length);
        if (hNewCert == 0) {
            this.logger.debug("Leave Certificate(X509Certificate cert),newCert return null");
            throw new PkiException("Bad Cert Encode");
        }
        init(hNewCert);
        this.logger.debug("Leave Certificate(X509Certificate cert),hCert={}", new Long(hNewCert));
    }

    /**
     * Asks native code for the chain and wraps each handle in a Certificate, logging its PEM. If
     * wrapping fails, the exception is rethrown to the outer catch, which logs it and returns
     * null. A null array from native code also returns null.
     */
    public Certificate[] buildCertPath() {
        this.logger.debug("Enter buildCertPath(),hCert={}", new Long(this.hCert));
        long[] p = buildCertPath(this.hCert);
        if (p != null) {
            Certificate[] cp = new Certificate[p.length];
            try {
                int i = 0;
                while (i < p.length) {
                    // current keeps the failing index for the cleanup loops below.
                    int current = i;
                    try {
                        cp[i] = new Certificate(p[i]);
                        cp[i].log(this.logger);
                        i = current + 1;
                    } catch (Exception e) {
                        // the failed handle was already released by the constructor
                        int j = 0;
                        // Wrappers built before the failure own their handles, so they are
                        // released through free; for three handles failing at index 1, this frees
                        // cp[0].
                        while (j < current) {
                            cp[j].free();
                            j++;
                        }
                        // Handles after the failing one were never wrapped, so they are released
                        // raw; in the same example this calls freeCert(p[2]).
                        for (j = current + 1; j < p.length; j++) {
                            freeCert(p[j]);
                        }
                        throw e;
                    }
                }
                this.logger.debug("Leave buildCertPath()");
                return cp;
            } catch (Exception e2) {
                this.logger.warn("buildCertPath() catch exception", e2);
            }
        }
        this.logger.debug("Leave buildCertPath(),return null");
        return null;
    }

    /**
     * Makes a copy with its own native handle from dupCert, which the new object owns, and clones
     * a held keypair for it. Any failure is reported as CloneNotSupportedException; a failed
     * wrapper has already released the duplicated handle.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        this.logger.debug("Enter clone(),hCert={}", new Long(this.hCert));
        long dupCert = dupCert(this.hCert);
        if (dupCert != 0) {
            try {
                Certificate newCert = new Certificate(dupCert);
                if (this.keypair != null) {
                    newCert.keypair = (KeyPair) this.keypair.clone();
                }
                this.logger.debug("Leave clone(),new hCert={}", new Long(dupCert));
                return newCert;
            } catch (Exception e) {
                this.logger.error("catch clone() exception", e);
                throw new CloneNotSupportedException("new Certificate fail");
            }
        }
        this.logger.error("Leave clone(),dupCert fail");
        throw new CloneNotSupportedException("dupCert fail");
    }

    /**
     * Hashes the cached DER with a Hash object instead of native certificate code, so it still
     * gives a result after free. The Hash is freed in finally even when update or doFinal throws.
     */
    public byte[] computeThumbprint(int hashAlgo) throws JniException {
        this.logger.debug("Enter computeThumbprint(int algo),hCert={},alog={}", new Long(this.hCert), new Integer(hashAlgo));
        Hash hashObj = null;
        try {
            hashObj = new Hash(hashAlgo);
            hashObj.update(this.der);
            byte[] doFinal = hashObj.doFinal();
            this.logger.debug("Leave computeThumbprint(int algo)");
            return doFinal;
        } finally {
            if (hashObj != null) {
                hashObj.free();
            }
        }
    }

    /**
     * Passes data and the current handle to native decryption and returns its output unchanged;
     * after free the handle sent is 0.
     */
    public byte[] decrypt(byte[] data) {
        this.logger.debug("Enter decrypt(byte[] cipher)");
        byte[] clearData = decrypt(this.hCert, data);
        this.logger.debug("Leave decrypt(byte[] cipher) success");
        return clearData;
    }

    /**
     * Returns the cached array itself, not a copy; changing it alters what computeThumbprint and
     * toX509Certificate see.
     */
    public byte[] derEncode() {
        this.logger.debug("Enter derEncode(),hCert={}", new Long(this.hCert));
        this.logger.debug("Leave derEncode()");
        return this.der;
    }

    /**
     * Follows the same steps as clone, but reports failure as PkiException with the same two
     * messages.
     */
    public Certificate dup() throws PkiException {
        this.logger.debug("Enter dup(),hCert={}", new Long(this.hCert));
        long dupCert = dupCert(this.hCert);
        if (dupCert != 0) {
            try {
                Certificate newCert = new Certificate(dupCert);
                if (this.keypair != null) {
                    newCert.keypair = (KeyPair) this.keypair.clone();
                }
                this.logger.debug("Leave dup(),new hCert={}", new Long(dupCert));
                return newCert;
            } catch (Exception e) {
                this.logger.error("catch dup() exception", e);
                throw new PkiException("new Certificate fail");
            }
        }
        this.logger.error("Leave dup(),dupCert fail");
        throw new PkiException("dupCert fail");
    }

    /**
     * Passes data and the current handle to native encryption and returns its output unchanged.
     */
    public byte[] encrypt(byte[] data) {
        this.logger.debug("Enter encrypt(byte[] clear)");
        byte[] cipherData = encrypt(this.hCert, data);
        this.logger.debug("Leave encrypt(byte[] clear) success");
        return cipherData;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            synchronized (this) {
                free();
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public void free() {
        this.logger.debug("Enter free()");
        if (this.hCert != 0) {
            this.logger.debug("hCert={}", new Long(this.hCert));
            freeCert(this.hCert);
            this.hCert = 0;
        }
        if (this.keypair != null) {
            this.keypair.free();
            this.keypair = null;
        }
        this.logger.debug("Leave free()");
    }

    /**
     * Reads an attribute as text. For a multi-valued id, only the bytes before the first NUL are
     * decoded, so values OU1 and OU2 give OU1; for other ids the whole buffer is decoded as UTF-8.
     * Decoding errors, including a multi-valued buffer with no NUL, become PkiException.
     */
    public String getAttribute(int id) throws PkiException {
        this.logger.debug("Enter getIntegerAttribute(int id),hCert={},id={}", new Long(this.hCert), new Integer(id));
        byte[] attrValue = getStringAttribute(this.hCert, id);
        try {
            String value;
            if (isMultipleValueStringAttribute(id)) {
                value = new String(attrValue, 0, getStringLength(attrValue), "UTF-8");
            } else {
                value = new String(attrValue, "UTF-8");
            }
            this.logger.debug("Leave getAttribute(int id),return {}", value);
            return value;
        } catch (Exception e) {
            this.logger.error("getAttribute(int id) throw exception", e);
            this.logger.debug("Leave getAttribute(int id)");
            throw new PkiException("获取的数据编码不对");
        }
    }

    /**
     * Narrows the long attribute to int for comparison with the CERT_CLASS constants.
     */
    public int getCertClass() {
        return (int) getIntegerAttribute(ATTRIBUTE_CERT_CLASS);
    }

    /**
     * Returns the extension bytes exactly as native code gives them, for an OID string sent as
     * ASCII; no decoding is applied.
     */
    public byte[] getExtensionValue(String oid) throws PkiException {
        this.logger.debug("Enter getExtensionValue(String oid),hCert={},oid={}", new Long(this.hCert), oid);
        try {
            byte[] findExtension = findExtension(this.hCert, oid.getBytes("ASCII"));
            this.logger.debug("Leave getExtensionValue(String oid)");
            return findExtension;
        } catch (UnsupportedEncodingException e) {
            this.logger.error("getExtensionValue throw exception", e);
            this.logger.debug("Leave getExtensionValue(String oid)");
            throw new PkiException("OID编码出错");
        }
    }

    public byte[] getHashAttribute(int id, int hashAlgo) throws PkiException {
        return getHashAttribute(this.hCert, id, hashAlgo);
    }

    public long getIntegerAttribute(int id) {
        this.logger.debug("Enter getIntegerAttribute(int id),hCert={},id={}", new Long(this.hCert), new Integer(id));
        long result = getIntegerAttribute(this.hCert, id);
        this.logger.debug("Leave getIntegerAttribute(int id),return {}", new Long(result));
        return result;
    }

    /**
     * Exposes the raw handle, which this object still owns; free sets it to 0, after which the
     * returned value no longer refers to a live handle.
     */
    public long getInternalHandle() {
        return this.hCert;
    }

    /**
     * 8 is ATTRIBUTE_ISSUER, read as a single string through getAttribute.
     */
    public String getIssuer() throws PkiException {
        this.logger.debug("Enter getIssuer(),hCert={}", new Long(this.hCert));
        String iss = getAttribute(8);
        this.logger.debug("Leave getIssuer(),return {}", iss);
        return iss;
    }

    /**
     * 10 is ATTRIBUTE_ISSUER_C; a missing or unreadable value gives null instead of an exception.
     */
    public String getIssuerC() {
        this.logger.debug("Enter getIssuerC(),hCert={}", new Long(this.hCert));
        String c = GetDNItem(10);
        this.logger.debug("Leave getIssuerC(),return {}", c);
        return c;
    }

    /**
     * 13 is ATTRIBUTE_ISSUER_CN.
     */
    public String getIssuerCN() {
        this.logger.debug("Enter getIssuerCN(),hCert={}", new Long(this.hCert));
        String cn = GetDNItem(13);
        this.logger.debug("Leave getIssuerCN(),return {}", cn);
        return cn;
    }

    /**
     * 14 is ATTRIBUTE_ISSUER_EMAIL.
     */
    public String getIssuerEmail() {
        this.logger.debug("Enter getIssuerEmail(),hCert={}", new Long(this.hCert));
        String email = GetDNItem(14);
        this.logger.debug("Leave getIssuerEmail(),return {}", email);
        return email;
    }

    /**
     * 38 is ATTRIBUTE_ISSUER_L.
     */
    public String getIssuerL() {
        this.logger.debug("Enter getIssuerL(),hCert={}", new Long(this.hCert));
        String city = GetDNItem(38);
        this.logger.debug("Leave getIssuerL(),return {}", city);
        return city;
    }

    /**
     * 11 is ATTRIBUTE_ISSUER_O.
     */
    public String getIssuerO() {
        this.logger.debug("Enter getIssuerO(),hCert={}", new Long(this.hCert));
        String o = GetDNItem(11);
        this.logger.debug("Leave getIssuerO(),return {}", o);
        return o;
    }

    /**
     * 12 is ATTRIBUTE_ISSUER_OU; only the first of several units is returned.
     */
    public String getIssuerOU() {
        this.logger.debug("Enter getIssuerOU(),hCert={}", new Long(this.hCert));
        String ou = GetDNItem(12);
        this.logger.debug("Leave getIssuerOU(),return {}", ou);
        return ou;
    }

    /**
     * 37 is ATTRIBUTE_ISSUER_ST.
     */
    public String getIssuerST() {
        this.logger.debug("Enter getIssuerST(),hCert={}", new Long(this.hCert));
        String province = GetDNItem(37);
        this.logger.debug("Leave getIssuerST(),return {}", province);
        return province;
    }

    /**
     * Looks up the key pair for this certificate using a search flag, a purpose and an optional
     * password. A null pwd sends null, while an empty string sends a zero-length array, so the two
     * reach native code differently. The debug log records only whether a password was given. The
     * returned KeyPair belongs to the caller and is not stored in keypair; if wrapping fails, the
     * raw handle is released and null is returned.
     */
    public KeyPair getKeyPair(int searchFlag, int purpose, String pwd) {
        if (this.logger.isDebugEnabled()) {
            if (pwd == null || pwd.length() == 0) {
                this.logger.debug("Enter getKeyPair(int flag,int purpose,String pwd),hCert={},flag={},purpose={},no pwd", new Object[]{new Long(this.hCert), new Integer(searchFlag), new Integer(purpose)});
            } else {
                this.logger.debug("Enter getKeyPair(int flag,int purpose,String pwd),hCert={},flag={},purpose={},has pwd", new Object[]{new Long(this.hCert), new Integer(searchFlag), new Integer(purpose)});
            }
        }
        byte[] pwdBytes = null;
        try {
            if (pwd != null) {
                pwdBytes = pwd.getBytes("UTF-8");
            }
            long hKeyPair = getKeyPair(this.hCert, searchFlag, purpose, pwdBytes);
            if (hKeyPair == 0) {
                this.logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),return null");
                return null;
            }
            try {
                KeyPair keyPair = new KeyPair(hKeyPair);
                this.logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),hKeyPair={}", new Long(hKeyPair));
                keyPair.log(this.logger);
                return keyPair;
            } catch (Exception e) {
                this.logger.warn("getKeyPair(int flag,int purpose,String pwd) catch exception", e);
                this.logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),return null");
                KeyPair.freeKeyPair(hKeyPair);
                return null;
            }
        } catch (UnsupportedEncodingException e2) {
            this.logger.warn("getKeyPair(int flag,int purpose,String pwd) catch exception", e2);
            this.logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),return null");
            return null;
        }
    }

    /**
     * Same lookup without flag and purpose; a null pwd sends null bytes, and ownership of the
     * result passes to the caller.
     */
    public KeyPair getKeyPair(String pwd) {
        if (this.logger.isDebugEnabled()) {
            if (pwd == null || pwd.length() == 0) {
                this.logger.debug("Enter getKeyPair(String pwd),hCert={},no pwd", new Long(this.hCert));
            } else {
                this.logger.debug("Enter getKeyPair(String pwd),hCert={}", new Long(this.hCert));
            }
        }
        byte[] pwdbuf = null;
        try {
            long hKeyPair;
            if (pwd != null) {
                pwdbuf = pwd.getBytes("UTF-8");
            }
            hKeyPair = getKeyPair(this.hCert, pwdbuf);
            if (hKeyPair == 0) {
                this.logger.debug("Leave getKeyPair(String pwd),return null");
                return null;
            }
            try {
                KeyPair obj = new KeyPair(hKeyPair);
                this.logger.debug("Leave getKeyPair(String pwd),hKeyPair={}", new Long(hKeyPair));
                obj.log(this.logger);
                return obj;
            } catch (Exception e) {
                this.logger.warn("getKeyPair(String pwd) catch exception", e);
                this.logger.debug("Leave getKeyPair(String pwd),return null");
                KeyPair.freeKeyPair(hKeyPair);
                return null;
            }
        } catch (UnsupportedEncodingException e2) {
            this.logger.warn("getKeyPair(String pwd) catch exception", e2);
            this.logger.debug("Leave getKeyPair(String pwd),return null");
            return null;
        }
    }

    /**
     * 103 is ATTRIBUTE_KEYPAIR_INFO_STRING.
     */
    public String getKeyPairInfoString() throws PkiException {
        return getAttribute(103);
    }

    /**
     * Returns the value cached in init, so there is no native call and the result is unchanged
     * after free.
     */
    public int getKeyUsage() {
        this.logger.debug("Enter getKeyUsage(),hCert={}", new Long(this.hCert));
        this.logger.debug("Leave getKeyUsage(),KeyUsage={}", new Integer(this.keyUsage));
        return this.keyUsage;
    }

    /**
     * Returns every value of a multi-valued attribute, split by getMultipleValueAttribute(byte[]);
     * an empty array means no values. An id the native check rejects throws PkiException instead
     * of falling back to getAttribute.
     */
    public String[] getMultipleValueAttribute(int id) throws PkiException {
        this.logger.debug("Enter getMultipleValueAttribute(int id),hCert={},id={}", new Long(this.hCert), new Integer(id));
        if (isMultipleValueStringAttribute(id)) {
            String[] value = getMultipleValueAttribute(getStringAttribute(this.hCert, id));
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Leave getMultipleValueAttribute(int id)", new Integer(id));
                this.logger.debug("Return Value: Count={}", new Integer(value.length));
                for (String str : value) {
                    this.logger.debug(str);
                }
            }
            return value;
        }
        this.logger.error("{} is not multiple value attribute", new Integer(id));
        this.logger.debug("Leave getMultipleValueAttribute(int id)", new Integer(id));
        throw new PkiException(new StringBuilder(String.valueOf(id)).append(" is not multiple value attribute").toString());
    }

    /**
     * Returns a new PublicKey that owns the handle for the given purpose, or null; a handle that
     * cannot be wrapped is freed before null is returned.
     */
    public PublicKey getPublicKey(int purpose) {
        this.logger.debug("Enter getPublicKey(int purpose),hCert={},purpose={}", new Long(this.hCert), new Integer(purpose));
        long hPublicKey = getPublicKey(this.hCert, purpose);
        if (hPublicKey == 0) {
            this.logger.debug("Leave getPublicKey(int purpose),return null");
            return null;
        }
        try {
            PublicKey obj = new PublicKey(hPublicKey);
            this.logger.debug("Leave getPublicKey(int purpose),hPublicKey={}", new Long(hPublicKey));
            return obj;
        } catch (Exception e) {
            this.logger.warn("getPublicKey(int purpose) catch exception", e);
            this.logger.debug("Leave getPublicKey(int purpose),return null");
            PublicKey.freePublicKey(hPublicKey);
            return null;
        }
    }

    /**
     * Narrows the long ATTRIBUTE_PUBKEYALGO value to int.
     */
    public int getPublicKeyAlgorithm() {
        this.logger.debug("Enter getPublicKeyAlgorithm(),hCert={}", new Long(this.hCert));
        int result = (int) getIntegerAttribute(ATTRIBUTE_PUBKEYALGO);
        this.logger.debug("Leave getPublicKeyAlgorithm(),algo={}", new Integer(result));
        return result;
    }

    /**
     * Narrows the long ATTRIBUTE_PUBKEYBITS value to int.
     */
    public int getPublicKeyBits() {
        this.logger.debug("Enter getPublicKeyBits(),hCert={}", new Long(this.hCert));
        int result = (int) getIntegerAttribute(ATTRIBUTE_PUBKEYBITS);
        this.logger.debug("Leave getPublicKeyBits(),bits={}", new Integer(result));
        return result;
    }

    /**
     * Narrows the long ATTRIBUTE_PUBKEY_ECCCURVE value to int.
     */
    public int getPublicKeyEccCurve() {
        this.logger.debug("Enter getPublicKeyEccCurve(),hCert={}", new Long(this.hCert));
        int result = (int) getIntegerAttribute(ATTRIBUTE_PUBKEY_ECCCURVE);
        this.logger.debug("Leave getPublicKeyEccCurve(),curve={}", new Integer(result));
        return result;
    }

    /**
     * Builds a new object on each call from revtime and reason as the last verify call left them;
     * before any revoked result, revtime is null.
     */
    public RevokeInfo2 getRevokeInfo() {
        this.logger.debug("Enter getRevokeInfo(),hCert={}", new Long(this.hCert));
        RevokeInfo2 ret = new RevokeInfo2(this.revtime, this.reason);
        this.logger.debug("Leave getRevokeInfo()");
        return ret;
    }

    /**
     * Returns the serial number as the hex string attribute, not the decimal form
     * ATTRIBUTE_SN_DEC.
     */
    public String getSerialNumber() throws PkiException {
        this.logger.debug("Enter getSerialNumber(),hCert={}", new Long(this.hCert));
        String sn = getAttribute(ATTRIBUTE_SN_HEX);
        this.logger.debug("Leave getSerialNumber(),return {}", sn);
        return sn;
    }

    /**
     * Narrows the long ATTRIBUTE_SIGNALGO value to int.
     */
    public int getSignAlgorithm() {
        this.logger.debug("Enter getSignAlgorithm(),hCert={}", new Long(this.hCert));
        int result = (int) getIntegerAttribute(ATTRIBUTE_SIGNALGO);
        this.logger.debug("Leave getSignAlgorithm(),algo={}", new Integer(result));
        return result;
    }

    /**
     * Gets a native signing handle and the signature algorithm, then wraps both in a Signature
     * marked true. A 0 handle returns null, and a wrapper failure frees the handle with freeSign
     * and returns null.
     */
    public Signature getSignObject() {
        this.logger.debug("Enter getSignObject()");
        long hSign = getSignHandle(this.hCert);
        if (hSign == 0) {
            this.logger.debug("Leave getSignObject() fail,getSignHandle return null");
            return null;
        }
        int algo = getSignAlgo(this.hCert);
        try {
            Signature ret = new Signature(true, algo, hSign);
            this.logger.debug("Leave getSignObject() success,algo={},hSignature={}", new Integer(algo), new Long(hSign));
            return ret;
        } catch (Exception e) {
            Signature.freeSign(hSign);
            this.logger.debug("Leave getSignObject() fail,throw exception", e);
            return null;
        }
    }

    /**
     * Sends the OID as UTF-8 here, not ASCII as getExtensionValue and hasExtension do. The inner
     * catch covers decoding the value and the outer one covers encoding the OID, and the two raise
     * PkiException with different messages.
     */
    public String getStringExtension(String oid) throws PkiException {
        this.logger.debug("Enter getStringExtension(String extOid),hCert={},extOid={}", new Long(this.hCert), oid);
        try {
            byte[] oidByte = oid.getBytes("UTF-8");
            byte[] attrValue = getStringExtension(this.hCert, oidByte);
            try {
                String value = new String(attrValue, "UTF-8");
                this.logger.debug("Leave getStringExtension(String extOid) success,return {}", value);
                return value;
            } catch (UnsupportedEncodingException e) {
                this.logger.debug("Leave getStringExtension(String extOid) fail,throw exception", e);
                throw new PkiException("extValue not utf-8");
            }
        } catch (UnsupportedEncodingException e2) {
            this.logger.warn("getStringExtension(String extOid) catch exception", e2);
            this.logger.debug("Leave getStringExtension(String extOid) fail");
            throw new PkiException("extOid not utf-8");
        }
    }

    /**
     * 15 is ATTRIBUTE_SUBJECT, read as a single string through getAttribute.
     */
    public String getSubject() throws PkiException {
        this.logger.debug("Enter getSubject(),hCert={}", new Long(this.hCert));
        String sub = getAttribute(15);
        this.logger.debug("Leave getSubject(),return {}", sub);
        return sub;
    }

    /**
     * 17 is ATTRIBUTE_SUBJECT_C; a missing or unreadable value gives null.
     */
    public String getSubjectC() {
        this.logger.debug("Enter getSubjectC(),hCert={}", new Long(this.hCert));
        String c = GetDNItem(17);
        this.logger.debug("Leave getSubjectC(),return {}", c);
        return c;
    }

    /**
     * 20 is ATTRIBUTE_SUBJECT_CN.
     */
    public String getSubjectCN() {
        this.logger.debug("Enter getSubjectCN(),hCert={}", new Long(this.hCert));
        String cn = GetDNItem(20);
        this.logger.debug("Leave getSubjectCN(),return {}", cn);
        return cn;
    }

    /**
     * 21 is ATTRIBUTE_SUBJECT_EMAIL.
     */
    public String getSubjectEmail() {
        this.logger.debug("Enter getSubjectEmail(),hCert={}", new Long(this.hCert));
        String email = GetDNItem(21);
        this.logger.debug("Leave getSubjectEmail(),return {}", email);
        return email;
    }

    /**
     * 40 is ATTRIBUTE_SUBJECT_L.
     */
    public String getSubjectL() {
        this.logger.debug("Enter getSubjectL(),hCert={}", new Long(this.hCert));
        String city = GetDNItem(40);
        this.logger.debug("Leave getSubjectL(),return {}", city);
        return city;
    }

    /**
     * 18 is ATTRIBUTE_SUBJECT_O.
     */
    public String getSubjectO() {
        this.logger.debug("Enter getSubjectO(),hCert={}", new Long(this.hCert));
        String o = GetDNItem(18);
        this.logger.debug("Leave getSubjectO(),return {}", o);
        return o;
    }

    /**
     * 19 is ATTRIBUTE_SUBJECT_OU; only the first of several units is returned.
     */
    public String getSubjectOU() {
        this.logger.debug("Enter getSubjectOU(),hCert={}", new Long(this.hCert));
        String ou = GetDNItem(19);
        this.logger.debug("Leave getSubjectOU(),return {}", ou);
        return ou;
    }

    /**
     * 39 is ATTRIBUTE_SUBJECT_ST.
     */
    public String getSubjectST() {
        this.logger.debug("Enter getSubjectST(),hCert={}", new Long(this.hCert));
        String province = GetDNItem(39);
        this.logger.debug("Leave getSubjectST(),return {}", province);
        return province;
    }

    /**
     * Parses the generalized-time bytes of ATTRIBUTE_VALIDITY_END directly with
     * Util.parseGeneralizedTime, bypassing the UTF-8 decoding in getAttribute.
     */
    public Date getValidityEnd() throws PkiException {
        this.logger.debug("Enter getValidityEnd(),hCert={}", new Long(this.hCert));
        Date end = Util.parseGeneralizedTime(getStringAttribute(this.hCert, ATTRIBUTE_VALIDITY_END));
        this.logger.debug("Leave getValidityEnd(),return {}", end);
        return end;
    }

    /**
     * Parses the generalized-time bytes of ATTRIBUTE_VALIDITY_START in the same way.
     */
    public Date getValidityStart() throws PkiException {
        this.logger.debug("Enter getValidityStart(),hCert={}", new Long(this.hCert));
        Date start = Util.parseGeneralizedTime(getStringAttribute(this.hCert, ATTRIBUTE_VALIDITY_START));
        this.logger.debug("Leave getValidityStart(),return {}", start);
        return start;
    }

    /**
     * Counterpart of getSignObject for verification: the Signature is marked false, and a failed
     * wrapper frees the handle with freeVerify.
     */
    public Signature getVerifyObject() {
        this.logger.debug("Enter getVerifyObject()");
        long hVerify = getVerifyHandle(this.hCert);
        if (hVerify == 0) {
            this.logger.debug("Leave getVerifyObject() fail,getVerifyHandle return null");
            return null;
        }
        int algo = getSignAlgo(this.hCert);
        try {
            Signature ret = new Signature(false, algo, hVerify);
            this.logger.debug("Leave getVerifyObject() success,algo={},hVerify={}", new Integer(algo), new Long(hVerify));
            return ret;
        } catch (Exception e) {
            Signature.freeVerify(hVerify);
            this.logger.debug("Leave getVerifyObject() fail,throw exception", e);
            return null;
        }
    }

    /**
     * Returns the version code cached in init; 2 means CERT_VERSION_V3.
     */
    public int getVersion() {
        this.logger.debug("Enter getVersion(),hCert={}", new Long(this.hCert));
        this.logger.debug("Leave getVersion(),version={}", new Integer(this.version));
        return this.version;
    }

    /**
     * Any exception, including one from a null oid, ends as false, so false does not prove the
     * extension is absent.
     */
    public boolean hasExtension(String oid) {
        this.logger.debug("Enter hasExtension(String oid),hCert={},oid={}", new Long(this.hCert), oid);
        try {
            boolean result = hasExtension(this.hCert, oid.getBytes("ASCII"));
            this.logger.debug("Leave hasExtension(String oid),return {}", new Boolean(result));
            return result;
        } catch (Exception e) {
            this.logger.warn("hasExtension(String oid) catch exception", e);
            this.logger.debug("Leave hasExtension(String oid),return false");
            return false;
        }
    }

    /**
     * Returns true when ATTRIBUTE_HAS_PRIVKEY reads non-zero; a PkiException is logged and
     * reported as false.
     */
    public boolean hasPrivateKey() {
        this.logger.debug("Enter hasPrivateKey(),hCert={}", new Long(this.hCert));
        try {
            if (false)
                throw (PkiException) null; // the native lookup throws it from native code
            if (getIntegerAttribute(ATTRIBUTE_HAS_PRIVKEY) == 0) {
                this.logger.debug("Leave hasPrivateKey(),return false");
                return false;
            }
            this.logger.debug("Leave hasPrivateKey(),return true");
            return true;
        } catch (PkiException e) {
            this.logger.warn("catch hasPrivateKey() exception", e);
            this.logger.debug("Leave hasPrivateKey(),return false");
            return false;
        }
    }

    /**
     * Unlike hasExtension, an OID encoding failure is thrown as PkiException rather than folded
     * into false.
     */
    public boolean isExtensionCrical(String oid) throws PkiException {
        this.logger.debug("Enter isExtensionCrical(String oid),hCert={},oid={}", new Long(this.hCert), oid);
        try {
            boolean ret = isExtensionCrical(this.hCert, oid.getBytes("ASCII"));
            this.logger.debug("Leave isExtensionCrical(String oid),return {}", ret ? "true" : "false");
            return ret;
        } catch (UnsupportedEncodingException e) {
            this.logger.error("isExtensionCrical(String oid) throw exception", e);
            this.logger.debug("Leave isExtensionCrical(String oid)");
            throw new PkiException("OID编码出错");
        }
    }

    /**
     * A non-zero ATTRIBUTE_IN_VALIDITY gives true; any exception is logged and reported as false.
     */
    public boolean isInValidity() {
        this.logger.debug("Enter isInValidity(),hCert={}", new Long(this.hCert));
        try {
            if (getIntegerAttribute(ATTRIBUTE_IN_VALIDITY) != 0) {
                this.logger.debug("Leave isInValidity(),return true");
                return true;
            }
            this.logger.debug("Leave isInValidity(),return false");
            return false;
        } catch (Exception e) {
            this.logger.warn("isInValidity() catch exception", e);
            this.logger.debug("Leave isInValidity(),return false");
            return false;
        }
    }

    /**
     * Writes the cached PEM at debug level to the logger it is given; the static finders and
     * buildCertPath pass their own logger.
     */
    void log(Logger logger) {
        logger.debug(this.pem);
    }

    /**
     * Compares a recipient identifier by content with Arrays.equals. ridType 1 compares ridEncode
     * with the hex-decoded ATTRIBUTE_ISSUER_AND_SERIALNUMBER, and ridType 2 with the hex-decoded
     * ATTRIBUTE_SUBJECT_KEYID. Any other ridType leaves matched false. A freed object, and any
     * exception during lookup or decoding, also return false.
     */
    public boolean match(int ridType, byte[] ridEncode) {
        boolean matched = false;
        this.logger.debug("Enter match(int ridType,byte[] ridEncode),hCert={},ridType={}", new Long(this.hCert), new Integer(ridType));
        if (this.hCert == 0) {
            this.logger.error("match(int ridType,byte[] ridEncode) fail, hCert=0");
            this.logger.debug("Leave match(int ridType,byte[] ridEncode)");
            return false;
        }
        try {
            byte[] certBuf;
            switch (ridType) {
                case 1:
                    certBuf = Util.fromHex(getAttribute(ATTRIBUTE_ISSUER_AND_SERIALNUMBER));
                    matched = Arrays.equals(certBuf, ridEncode);
                    break;
                case 2:
                    certBuf = Util.fromHex(getAttribute(ATTRIBUTE_SUBJECT_KEYID));
                    matched = Arrays.equals(certBuf, ridEncode);
                    break;
            }
            this.logger.debug("Leave match(int ridType,byte[] ridEncode),return {}", new Boolean(matched));
            return matched;
        } catch (Exception e) {
            this.logger.error("match(int ridType,byte[] ridEncode) fail, throw exception", e);
            this.logger.debug("Leave match(int ridType,byte[] ridEncode)");
            return false;
        }
    }

    /**
     * Sends expr as UTF-8 to the native matcher; unlike match(int, byte[]), a freed object throws
     * PkiException instead of returning false.
     */
    public boolean match(String expr) throws PkiException {
        this.logger.debug("Enter match(String expr),hCert={},expr={}", new Long(this.hCert), expr);
        if (this.hCert != 0) {
            try {
                return match(this.hCert, expr.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                this.logger.error("match(String expr) throw exception", e);
                this.logger.debug("Leave match(String expr)");
                throw new PkiException("UTF-8编码出错");
            }
        }
        this.logger.error("match(String expr) fail, hCert=0");
        this.logger.debug("Leave match(String expr)");
        throw new PkiException("cert is free");
    }

    /**
     * A failure to encode host, including a null host, returns false before any native call.
     */
    public boolean matchHost(String host) {
        byte[] hostBuf;
        try {
            hostBuf = host.getBytes("UTF-8");
        } catch (Exception e) {
            return false;
        }
        return matchHost(this.hCert, hostBuf);
    }

    /**
     * A null key returns false without a native call; otherwise the key's handle is passed with
     * this certificate's handle to native code.
     */
    public boolean matchPublicKey(PublicKey publicKey) {
        if (publicKey == null) {
            return false;
        }
        return matchPublicKey(this.hCert, publicKey.hPublicKey);
    }

    /**
     * A non-zero ATTRIBUTE_GET_KEYPAIR_HADNLE_NEED_PWD means a password is needed; errors are
     * logged and reported as false.
     */
    public boolean needPwd() {
        this.logger.debug("Enter needPwd()");
        try {
            if (getIntegerAttribute(ATTRIBUTE_GET_KEYPAIR_HADNLE_NEED_PWD) != 0) {
                this.logger.debug("Leave needPwd(),return true");
                return true;
            }
            this.logger.debug("Leave needPwd(),return false");
            return false;
        } catch (Exception e) {
            this.logger.warn("needPwd() catch exception", e);
            this.logger.debug("Leave needPwd(),return false");
            return false;
        }
    }

    /**
     * Returns the PEM cached in init, which stays available after free.
     */
    public String pemEncode() {
        this.logger.debug("Enter pemEncode(),hCert={}", new Long(this.hCert));
        this.logger.debug("Leave pemEncode(),return {}", this.pem);
        return this.pem;
    }

    /**
     * Sends value as UTF-8. value must not be null, since getBytes on null throws a
     * NullPointerException that is not caught here.
     */
    public void setAttribute(int id, String value) throws PkiException {
        this.logger.debug("Enter setAttribute(int id,String attr),hCert={},id={},attr={}", new Object[]{new Long(this.hCert), new Integer(id), value});
        try {
            setStringAttribute(this.hCert, id, value.getBytes("UTF-8"));
            this.logger.debug("Leave setAttribute(int id,String attr)");
        } catch (UnsupportedEncodingException e) {
            this.logger.error("setAttribute(int id,String attr) throw exception", e);
            this.logger.debug("Leave setAttribute(int id,String attr)");
            throw new PkiException("UTF-8编码出错");
        }
    }

    /**
     * Marks this certificate as the default for purpose. When isCurrentUser is false, it sets bit
     * 32768 (0x8000), the same bit getDefaultCertificate adds when reading. Setting and getting
     * with the same arguments therefore send the same native purpose value.
     */
    public void setDefaultCertificate(boolean isCurrentUser, int purpose) {
        this.logger.debug("Enter setDefaultCertificate (boolean isCurrentUser,int purpose),hCert={},isCurrentUser={},purpose={}", new Object[]{new Long(this.hCert), new Boolean(isCurrentUser), new Integer(purpose)});
        if (!isCurrentUser) {
            purpose |= 32768;
        }
        setDefault(this.hCert, purpose);
        this.logger.debug("Leave setDefaultCertificate (boolean isCurrentUser,int purpose)");
    }

    /**
     * Binds the pair's handle to this certificate natively in every case, but keeps a Java-side
     * copy only when keyPair.isInPool(). In that case any previously owned pair is freed and
     * replaced by keyPair.dup(), which free later releases. The caller still owns the keyPair
     * passed in, and when it is not pooled the field keeps what it held before.
     */
    public void setKeyPair(KeyPair keyPair) throws PkiException {
        this.logger.debug("Enter setKeyPair(KeyPair keypair),hCert={}", new Long(this.hCert));
        if (keyPair == null) {
            this.logger.debug("Leave setKeyPair(KeyPair keypair),keypair=null");
            throw new PkiException("KeyPair is null");
        }
        setKeypair(this.hCert, keyPair.hKeyPair);
        if (keyPair.isInPool()) {
            if (this.keypair != null) {
                this.keypair.free();
            }
            this.keypair = keyPair.dup();
        }
        this.logger.debug("Leave setKeyPair(KeyPair keypair),hKeyPair={}", new Long(keyPair.hKeyPair));
    }

    /**
     * Rebuilds a JCA certificate from the cached DER through the X.509 CertificateFactory; parse
     * errors return null instead of throwing.
     */
    public X509Certificate toX509Certificate() {
        this.logger.debug("Enter toX509Certificate(),hCert={}", new Long(this.hCert));
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(this.der));
            this.logger.debug("Leave toX509Certificate()");
            return cert;
        } catch (Exception e) {
            this.logger.warn("toX509Certificate() catch exception", e);
            this.logger.debug("Leave toX509Certificate(),return null");
            return null;
        }
    }

    /**
     * Delegates with a null check time, so null bytes reach native code.
     */
    public int verify(int flag) throws PkiException {
        return verify(flag, null);
    }

    /**
     * Runs native verification with the flag bits and an optional check time converted to
     * generalized-time bytes. A result of 0 (STATUS_REVOKED) or -2 (STATUS_CA_REVOKED) parses
     * revtimevalue into revtime for getRevokeInfo. Other results leave revtime as it was, so it
     * may still hold a time from an earlier call.
     */
    public int verify(int flag, Date checkTime) throws PkiException {
        this.logger.debug("Enter verify (int flag,Date checkTime),hCert={},flag={},checkTime={}", new Object[]{new Long(this.hCert), new Integer(flag), checkTime});
        byte[] checkTimeData = null;
        if (checkTime != null) {
            checkTimeData = Util.toGeneralizedTime(checkTime);
        }
        int ret = verifyCert(flag, checkTimeData);
        if (ret == 0 || ret == STATUS_CA_REVOKED) {
            this.revtime = Util.parseGeneralizedTime(this.revtimevalue);
            this.logger.debug("Revoked Time: {},Reason: {}", this.revtime, new Integer(this.reason));
        }
        this.logger.debug("Leave verify (int flag,Date checkTime),return {}", new Integer(ret));
        return ret;
    }

    /**
     * pwd must not be null. An encoding failure returns false, so false covers both a rejected
     * password and a failed encoding.
     */
    public boolean verifyUserPwd(String pwd) {
        this.logger.debug("Enter verifyUserPwd(String pwd)");
        try {
            boolean result = verifyUserPwd(this.hCert, pwd.getBytes("UTF-8"));
            this.logger.debug("Leave verifyUserPwd(String pwd),return {}", new Boolean(result));
            return result;
        } catch (UnsupportedEncodingException e) {
            this.logger.debug("Leave verifyUserPwd(String pwd),throw exception", e);
            return false;
        }
    }

    /**
     * The (Date) null cast selects the handle overload with no check time.
     */
    public int verifyWithCrl(long hCrl) throws PkiException {
        return verifyWithCrl(hCrl, (Date) null);
    }

    /**
     * Checks against a CRL handle. Only a result of 0 refreshes revtime, unlike verify, which also
     * does so for -2.
     */
    public int verifyWithCrl(long hCrl, Date checkTime) throws PkiException {
        this.logger.debug("Enter verifyWithCrl(long crlHandle,Date checkTime),hCert={},crlObj={},checkTime={}", new Object[]{new Long(this.hCert), new Long(hCrl), checkTime});
        byte[] checkTimeData = null;
        if (checkTime != null) {
            checkTimeData = Util.toGeneralizedTime(checkTime);
        }
        int ret = verifyWithCrl(hCrl, checkTimeData);
        if (ret == 0) {
            this.revtime = Util.parseGeneralizedTime(this.revtimevalue);
            this.logger.debug("Revoked Time: {},Reason: {}", this.revtime, new Integer(this.reason));
        }
        this.logger.debug("Leave verifyWithCrl(long crlHandle,Date checkTime),return {}", new Integer(ret));
        return ret;
    }

    /**
     * The (Date) null cast selects the byte-array overload with no check time.
     */
    public int verifyWithCrl(byte[] crlDer) throws PkiException {
        return verifyWithCrl(crlDer, (Date) null);
    }

    /**
     * Same flow as the handle form, but the CRL is given as DER bytes that native code receives
     * directly.
     */
    public int verifyWithCrl(byte[] crlDer, Date checkTime) throws PkiException {
        this.logger.debug("Enter verifyWithCrl(byte[] crl,Date checkTime),hCert={},checkTime={}", new Long(this.hCert), checkTime);
        byte[] checkTimeData = null;
        if (checkTime != null) {
            checkTimeData = Util.toGeneralizedTime(checkTime);
        }
        int ret = verifyWithCrl(crlDer, checkTimeData);
        if (ret == 0) {
            this.revtime = Util.parseGeneralizedTime(this.revtimevalue);
            this.logger.debug("Revoked Time: {},Reason: {}", this.revtime, new Integer(this.reason));
        }
        this.logger.debug("Leave verifyWithCrl(byte[] crl,Date checkTime),return {}", new Integer(ret));
        return ret;
    }

    /**
     * Checks revocation through OCSP at url, sent as UTF-8 bytes, optionally with a responder
     * certificate. Only a result of 0 refreshes revtime from revtimevalue.
     */
    public int verifyWithOcsp(String url, Certificate ocspCert) throws PkiException {
        this.logger.debug("Enter verifyWithOcsp(String ocspUrl,Certificate ocspCert),hCert={},ocspUrl={}", new Long(this.hCert), url);
        long hOcspCert = 0;
        try {
            byte[] urlBuf = url.getBytes("UTF-8");
            if (ocspCert == null) {
                this.logger.debug("No OCSP Cert");
            } else {
                // A freed ocspCert has hCert 0, so it is sent exactly like a missing one.
                hOcspCert = ocspCert.hCert;
            }
            int ret = verifyWithOcsp(urlBuf, hOcspCert);
            if (ret == 0) {
                this.revtime = Util.parseGeneralizedTime(this.revtimevalue);
                this.logger.debug("Revoked Time: {},Reason: {}", this.revtime, new Integer(this.reason));
            }
            this.logger.debug("Leave verifyWithOcsp(String ocspUrl,Certificate ocspCert),return {}", new Integer(ret));
            return ret;
        } catch (UnsupportedEncodingException e) {
            this.logger.error("verifyWithOcsp(String ocspUrl,Certificate ocspCert) throw exception", e);
            this.logger.debug("Leave verifyWithOcsp(String ocspUrl,Certificate ocspCert)");
            throw new PkiException("UTF-8编码出错");
        }
    }
}
