/*
 * Mutable bean of one int counter and eight string fields. The snake_case field names are used as
 * they stand, so a property-based JSON mapper such as fastjson reads and writes keys spelled
 * exactly like cpu_id or tee_v. Nothing here validates, copies or derives values; each setter just
 * stores what it is given.
 */
package net.belrerix.netcafingerprintauth.bean;

public class SignDataInfo {

    /**
     * The only numeric field; as a primitive int it reads as 0 when never set.
     */
    private int counter;
    /**
     * The string fields stay null until set, and a mapper may leave them null when a key is
     * absent.
     */
    private String cpu_id;
    private String fid;
    private String fp_n;
    private String fp_v;
    private String raw;
    private String tee_n;
    private String tee_v;
    private String uid;


    public int getCounter() {
        return counter;
    }

    public String getCpu_id() {
        return cpu_id;
    }

    public String getFid() {
        return fid;
    }

    public String getFp_n() {
        return fp_n;
    }

    public String getFp_v() {
        return fp_v;
    }

    public String getRaw() {
        return raw;
    }

    public String getTee_n() {
        return tee_n;
    }

    public String getTee_v() {
        return tee_v;
    }

    public String getUid() {
        return uid;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setCpu_id(String cpu_id) {
        this.cpu_id = cpu_id;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public void setFp_n(String fp_n) {
        this.fp_n = fp_n;
    }

    public void setFp_v(String fp_v) {
        this.fp_v = fp_v;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public void setTee_n(String tee_n) {
        this.tee_n = tee_n;
    }

    public void setTee_v(String tee_v) {
        this.tee_v = tee_v;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
