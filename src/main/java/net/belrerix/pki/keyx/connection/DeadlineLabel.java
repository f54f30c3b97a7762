package net.belrerix.pki.keyx.connection;

/**
 * Label is set only by the two-argument constructor; there is no setter for it.
 */
public class DeadlineLabel {

    public DeadlineLabel() {
    }

    public DeadlineLabel(long deadline, String label) {
        this.deadline = deadline;
        this.label = label;
    }

    private long deadline;

    private String label;

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public String getLabel() {
        return label;
    }
}
