/*
 * Bean of three strings: the tbs value, its signature and the signature algorithm OID. It is the
 * data field of both LoginRequest and RegisterRequest.
 */
package net.belrerix.netcafingerprintauth.bean;

public class SignDataPram {

    private String tbs;
    private String tbs_signature;
    /**
     * An OID string of the kind SignatureAlgorithms.algorithmOid returns.
     */
    private String tbs_signature_algo_oid;


    public String getTbs() {
        return tbs;
    }

    public String getTbs_signature() {
        return tbs_signature;
    }

    public String getTbs_signature_algo_oid() {
        return tbs_signature_algo_oid;
    }

    public void setTbs(String tbs) {
        this.tbs = tbs;
    }

    public void setTbs_signature(String tbs_signature) {
        this.tbs_signature = tbs_signature;
    }

    public void setTbs_signature_algo_oid(String tbs_signature_algo_oid) {
        this.tbs_signature_algo_oid = tbs_signature_algo_oid;
    }
}
