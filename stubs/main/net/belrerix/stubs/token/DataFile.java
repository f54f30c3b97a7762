// Stand-in part: a data file of the in-memory software token, with its read and write rights.
package net.belrerix.stubs.token;

import java.util.Arrays;

/**
 * A fixed-size data file. Rights use the SKF account values: a right is met when it is ANYONE, or
 * holds the USER bit with the user PIN verified, or the ADMIN bit with the SO PIN verified
 * (else 6982). Reads and writes must lie inside the file (else 6B00).
 */
public final class DataFile {
    public static final int NEVER = 0x00, ADMIN = 0x01, USER = 0x10, ANYONE = 0xFF;

    private final Application app;
    private final String name;
    private final byte[] content;
    private final int readRight, writeRight;

    DataFile(Application app, String name, int size, int readRight, int writeRight) {
        this.app = app;
        this.name = name;
        this.content = new byte[size];
        this.readRight = readRight;
        this.writeRight = writeRight;
    }

    public String name() {
        return name;
    }

    public int size() {
        return content.length;
    }

    public int readRight() {
        return readRight;
    }

    public int writeRight() {
        return writeRight;
    }

    public synchronized byte[] read(int offset, int length) throws TokenException {
        check(readRight, offset, length);
        return Arrays.copyOfRange(content, offset, offset + length);
    }

    public synchronized void write(int offset, byte[] data) throws TokenException {
        check(writeRight, offset, data.length);
        System.arraycopy(data, 0, content, offset, data.length);
    }

    private void check(int right, int offset, int length) throws TokenException {
        boolean met = right == ANYONE
                || (right & USER) != 0 && app.pin(Application.USER).isVerified()
                || (right & ADMIN) != 0 && app.pin(Application.SO).isVerified();
        if (!met) {
            throw new TokenException(TokenException.SECURITY_NOT_SATISFIED, "no access to file " + name);
        }
        if (offset < 0 || length < 0 || offset + length > content.length) {
            throw new TokenException(TokenException.WRONG_OFFSET, "outside file " + name);
        }
    }
}
