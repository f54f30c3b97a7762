// Stand-in part: the registry of in-memory software tokens (by serial and by link address), with the default token's fixture values.
package net.belrerix.stubs.token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tokens by serial. The default token is made on first use, seeded by {@link TokenFixture}: one
 * application holding an RSA 2048 and an SM2 container, each with a sign and an encryption key pair
 * and certificates from a test CA. Tests call {@link #reset()} to start again from the fixture.
 */
public final class SoftTokens {
    public static final String DEFAULT_SERIAL = "SOFT000001";
    public static final String DEFAULT_LABEL = "SoftToken";
    public static final String DEFAULT_APPLICATION = "DEFAULT";
    public static final String RSA_CONTAINER = "RSA";
    public static final String SM2_CONTAINER = "SM2";
    /** the default PINs and their retry counts */
    public static final String USER_PIN = "12345678";
    public static final String SO_PIN = "87654321";
    public static final int MAX_RETRIES = 10;

    private static final Map<String, SoftToken> tokens = new LinkedHashMap<String, SoftToken>();
    private static final Map<String, String> addresses = new HashMap<String, String>();

    private SoftTokens() {
    }

    public static synchronized SoftToken defaultToken() {
        SoftToken t = tokens.get(DEFAULT_SERIAL);
        return t != null ? t : create(DEFAULT_SERIAL);
    }

    /** A new token seeded like the default one, replacing any token with that serial. */
    public static synchronized SoftToken create(String serial) {
        SoftToken t = new SoftToken(serial, DEFAULT_LABEL);
        TokenFixture.seed(t);
        tokens.put(serial, t);
        return t;
    }

    /** The token with that serial, or null. */
    public static synchronized SoftToken get(String serial) {
        return tokens.get(serial);
    }

    /** Every token, in creation order; the default one is made when there is none. */
    public static synchronized List<SoftToken> all() {
        if (tokens.isEmpty()) {
            defaultToken();
        }
        return new ArrayList<SoftToken>(tokens.values());
    }

    /** Puts the token with that serial at a link address (a Bluetooth MAC, a device name). */
    public static synchronized void bind(String address, String serial) {
        addresses.put(address, serial);
    }

    /** The token bound at that address, else the default token. */
    public static synchronized SoftToken at(String address) {
        String serial = addresses.get(address);
        SoftToken t = serial == null ? null : tokens.get(serial);
        return t != null ? t : defaultToken();
    }

    /** Drops every token and binding; the next use makes a fresh default token. */
    public static synchronized void reset() {
        tokens.clear();
        addresses.clear();
    }
}
