// Stand-in (Robolectric shadow) for the natives of net.belrerix.pki.Configure: the library-wide settings (password cache, certificates a SignedData includes, sign algorithm and public key encryption padding by key type, Certificate.select's filter condition and policy), also as one JSON text.
package net.belrerix.stubs.natives;

import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.util.Iterator;
import java.util.Map;

import net.belrerix.pki.Configure;
import net.belrerix.pki.PkiException;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Configure.class, isInAndroidSdk = false)
public class ShadowConfigure {
    private static final String[] CURVE_NAMES = {null, "P-192", "P-224", "P-256", "P-384", "P-521", "WAPI", "SM2"};

    @Implementation
    protected static void reset() {
        NativeState.resetConfigure();
    }

    @Implementation
    protected static int getPwdCacheOption() {
        return NativeState.pwdCacheOption;
    }

    @Implementation
    protected static void setPwdCacheOption(int value) {
        NativeState.pwdCacheOption = value;
    }

    @Implementation
    protected static int getSignedDataIncludeCertOption() {
        return NativeState.includeCertOption;
    }

    @Implementation
    protected static void setSignedDataIncludeCertOption(int value) {
        NativeState.includeCertOption = value;
    }

    /** type: the key type BelrerixPki names (RSA, DSA, DH, SM2, P-256, ...), algo: a signature algorithm code. */
    @Implementation
    protected static void setSignAlgorithm(byte[] type, int algo) {
        NativeState.SIGN_ALGOS.put(NativeState.utf8(type), algo);
    }

    /** type: the key type as for setSignAlgorithm, paddingMode: a public key encryption mode (0x10 PKCS#1, 0x20 OAEP). */
    @Implementation
    protected static void setPublicKeyEncryptAlgorithm(byte[] type, int paddingMode) {
        NativeState.ENCRYPT_ALGOS.put(NativeState.utf8(type), paddingMode);
    }

    /** The condition every certificate Certificate.select picks must also match (null: none). */
    @Implementation
    protected static void setFilterCertCondition(byte[] condition) {
        NativeState.filterCertCondition = NativeState.utf8(condition);
    }

    @Implementation
    protected static byte[] getFilterCertConditionByteArray() {
        return NativeState.filterCertCondition == null ? null : NativeState.utf8(NativeState.filterCertCondition);
    }

    /** Which of the matching certificates Certificate.select picks: "first" (null too) or "latest" (latest validity start). */
    @Implementation
    protected static void setSelectCertPolicy(byte[] policy) {
        NativeState.selectCertPolicy = NativeState.utf8(policy);
    }

    @Implementation
    protected static byte[] getSelectCertPolicyByteArray() {
        return NativeState.selectCertPolicy == null ? null : NativeState.utf8(NativeState.selectCertPolicy);
    }

    /**
     * Every setting as {"pwdCacheOption", "signedDataIncludeCertOption", "signAlgorithm":{type:algo},
     * "publicKeyEncryptAlgorithm":{type:mode}, "filterCertCondition", "selectCertPolicy"}.
     */
    @Implementation
    protected static byte[] getConfigureByteArray() throws JSONException {
        return NativeState.utf8(new JSONObject().put("pwdCacheOption", NativeState.pwdCacheOption)
                .put("signedDataIncludeCertOption", NativeState.includeCertOption)
                .put("signAlgorithm", new JSONObject(NativeState.SIGN_ALGOS))
                .put("publicKeyEncryptAlgorithm", new JSONObject(NativeState.ENCRYPT_ALGOS))
                .putOpt("filterCertCondition", NativeState.filterCertCondition)
                .putOpt("selectCertPolicy", NativeState.selectCertPolicy).toString());
    }

    /** Sets the settings the JSON (as getConfigureByteArray gives it) names; the others stay. */
    @Implementation
    protected static void setConfigure(byte[] json) throws PkiException {
        try {
            JSONObject o = new JSONObject(NativeState.utf8(json));
            NativeState.pwdCacheOption = o.optInt("pwdCacheOption", NativeState.pwdCacheOption);
            NativeState.includeCertOption = o.optInt("signedDataIncludeCertOption", NativeState.includeCertOption);
            put(o.optJSONObject("signAlgorithm"), NativeState.SIGN_ALGOS);
            put(o.optJSONObject("publicKeyEncryptAlgorithm"), NativeState.ENCRYPT_ALGOS);
            NativeState.filterCertCondition = o.optString("filterCertCondition", NativeState.filterCertCondition);
            NativeState.selectCertPolicy = o.optString("selectCertPolicy", NativeState.selectCertPolicy);
        } catch (JSONException e) {
            throw NativeState.fail(-1, "bad configure: " + e.getMessage());
        }
    }

    private static void put(JSONObject from, Map<String, Integer> to) throws JSONException {
        for (Iterator<String> i = from == null ? null : from.keys(); i != null && i.hasNext(); ) {
            String k = i.next();
            to.put(k, from.getInt(k));
        }
    }

    /** The sign algorithm for a key: the one Configure set for its type, else the library's default. */
    static int signFor(PublicKey pub) {
        String type = pub instanceof RSAKey ? "RSA" : null;
        int curve = Algs.curveOf(pub);
        if (curve > 0 && curve < CURVE_NAMES.length) {
            type = CURVE_NAMES[curve];
        }
        Integer a = type == null ? null : NativeState.SIGN_ALGOS.get(type);
        return a != null ? a : Algs.defaultSign(pub);
    }
}
