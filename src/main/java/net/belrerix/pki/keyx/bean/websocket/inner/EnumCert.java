/*
 * Describes one certificate entry by fingerprint, cn, issuer_cn, belrerix_id, sn, type, a b64str
 * string and an is_sm2 flag. Its accessors keep the snake_case field names, such as getIssuer_cn
 * and setBelrerix_id, so bean-style property names follow those spellings.
 */
package net.belrerix.pki.keyx.bean.websocket.inner;

public class EnumCert {

    String fingerprint;

    String cn;

    String issuer_cn;

    String belrerix_id;

    String sn;

    String type;

    /**
     * Kept as one opaque string. This class does no decoding or validation of it.
     */
    String b64str;

    /**
     * Read through getIs_sm2 rather than an is-prefixed getter, so bean-style access names the
     * property is_sm2. It is false when unset.
     */
    boolean is_sm2;

    public String getB64str() {
        return b64str;
    }

    public String getCn() {
        return cn;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public boolean getIs_sm2() {
        return is_sm2;
    }

    public String getIssuer_cn() {
        return issuer_cn;
    }

    public String getBelrerix_id() {
        return belrerix_id;
    }

    public String getSn() {
        return sn;
    }

    public String getType() {
        return type;
    }

    public void setB64str(String b64str) {
        this.b64str = b64str;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setIs_sm2(boolean is_sm2) {
        this.is_sm2 = is_sm2;
    }

    public void setIssuer_cn(String issuer_cn) {
        this.issuer_cn = issuer_cn;
    }

    public void setBelrerix_id(String belrerix_id) {
        this.belrerix_id = belrerix_id;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setType(String type) {
        this.type = type;
    }
}
