// Stand-in part: the in-memory software token that the vendor-SDK stand-ins and COS emulators answer through.
package net.belrerix.stubs.token;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One token: a serial, a label and its applications, in creation order. Get one from {@link SoftTokens}. */
public final class SoftToken {
    private final String serial;
    private final String label;
    private final Map<String, Application> apps = new LinkedHashMap<String, Application>();

    SoftToken(String serial, String label) {
        this.serial = serial;
        this.label = label;
    }

    public String serial() {
        return serial;
    }

    public String label() {
        return label;
    }

    public synchronized List<Application> applications() {
        return new ArrayList<Application>(apps.values());
    }

    public synchronized Application application(String name) throws TokenException {
        Application a = apps.get(name);
        if (a == null) {
            throw new TokenException(TokenException.NOT_FOUND, "no application " + name);
        }
        return a;
    }

    public synchronized Application createApplication(String name, String soPin, int soRetries, String userPin,
            int userRetries) throws TokenException {
        if (apps.containsKey(name)) {
            throw new TokenException(TokenException.EXISTS, "application " + name + " exists");
        }
        Application a = new Application(name, soPin, soRetries, userPin, userRetries);
        apps.put(name, a);
        return a;
    }

    /** Clears the verified PINs of every application, as a card reset or power-off does. */
    public synchronized void cardReset() {
        for (Application a : apps.values()) {
            a.logout();
        }
    }
}
