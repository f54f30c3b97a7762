// Stand-in part: a refused software-token operation, carrying the ISO 7816 status word a card answers with.
package net.belrerix.stubs.token;

/**
 * A software-token operation that the token refuses. {@link #sw()} is the status word a smart card
 * would answer with; the vendor stand-ins report it as their error code and the COS emulators send
 * it as the APDU trailer.
 */
public class TokenException extends Exception {
    public static final int WRONG_LENGTH = 0x6700;
    /** the PIN the operation needs is not verified, or a file right forbids it */
    public static final int SECURITY_NOT_SATISFIED = 0x6982;
    public static final int PIN_BLOCKED = 0x6983;
    /** no key of the needed kind in that slot */
    public static final int CONDITIONS_NOT_SATISFIED = 0x6985;
    public static final int WRONG_DATA = 0x6A80;
    public static final int NOT_SUPPORTED = 0x6A81;
    public static final int NOT_FOUND = 0x6A82;
    public static final int EXISTS = 0x6A89;
    public static final int WRONG_OFFSET = 0x6B00;

    private final int sw;

    public TokenException(int sw, String message) {
        super(message + String.format(" (SW %04X)", sw));
        this.sw = sw;
    }

    /** A wrong PIN: 63Cx, x being the tries left. */
    public static TokenException wrongPin(int remaining) {
        return new TokenException(0x63C0 | remaining, "wrong PIN, " + remaining + " tries left");
    }

    public int sw() {
        return sw;
    }
}
