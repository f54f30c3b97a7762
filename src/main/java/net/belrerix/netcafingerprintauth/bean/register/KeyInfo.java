/*
 * Bean describing a key with counter, cpu_id, pub_key and uid, its snake_case names kept as they
 * stand.
 */
package net.belrerix.netcafingerprintauth.bean.register;

public class KeyInfo {

    /**
     * A primitive int, so it reads as 0 when no value was ever set.
     */
    private int counter;
    private String cpu_id;
    private String pub_key;
    private String uid;

    public int getCounter() {
        return counter;
    }

    public String getCpu_id() {
        return cpu_id;
    }

    public String getPub_key() {
        return pub_key;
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

    public void setPub_key(String pub_key) {
        this.pub_key = pub_key;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
