package net.belrerix.pki.keyx.connection;

/**
 * The password is set only by the two-argument constructor; there is no setter for it.
 */
public class DeadlineLabel {

    public DeadlineLabel() {
    }

    public DeadlineLabel(long lastUsedTime, String password) {
        this.lastUsedTime = lastUsedTime;
        this.password = password;
    }

    private long lastUsedTime;

    private String password;

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public String getPassword() {
        return password;
    }
}
