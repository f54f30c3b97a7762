// Stand-in part: an application of the in-memory software token (its SO and user PIN, key containers and data files).
package net.belrerix.stubs.token;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An application: an SO and a user PIN, containers by name and data files by name (a COS emulator
 * names a file by its id, e.g. "0019"). Creating or deleting containers and files needs the user or
 * the SO PIN verified.
 */
public final class Application {
    /** PIN types, as the SKF/SOF interfaces number them */
    public static final int SO = 0, USER = 1;

    private final String name;
    private final Pin soPin, userPin;
    private final Map<String, Container> containers = new LinkedHashMap<String, Container>();
    private final Map<String, DataFile> files = new LinkedHashMap<String, DataFile>();

    Application(String name, String soPin, int soRetries, String userPin, int userRetries) {
        this.name = name;
        this.soPin = new Pin(soPin, soRetries);
        this.userPin = new Pin(userPin, userRetries);
    }

    public String name() {
        return name;
    }

    /** {@link #SO} or {@link #USER}; any other type gives 6A80. */
    public Pin pin(int type) throws TokenException {
        if (type != SO && type != USER) {
            throw new TokenException(TokenException.WRONG_DATA, "no PIN type " + type);
        }
        return type == SO ? soPin : userPin;
    }

    /** Verifies the SO PIN, then sets the user PIN to newUserPin with a full counter. */
    public void unblock(String so, String newUserPin) throws TokenException {
        soPin.verify(so);
        userPin.reset(newUserPin);
    }

    /** Clears the verified state of both PINs (a session end, a card reset). */
    public void logout() {
        soPin.logout();
        userPin.logout();
    }

    void requireUser() throws TokenException {
        if (!userPin.isVerified()) {
            throw new TokenException(TokenException.SECURITY_NOT_SATISFIED, "user PIN not verified");
        }
    }

    private void requireAny() throws TokenException {
        if (!userPin.isVerified() && !soPin.isVerified()) {
            throw new TokenException(TokenException.SECURITY_NOT_SATISFIED, "no PIN verified");
        }
    }

    public synchronized List<Container> containers() {
        return new ArrayList<Container>(containers.values());
    }

    public synchronized Container container(String name) throws TokenException {
        Container c = containers.get(name);
        if (c == null) {
            throw new TokenException(TokenException.NOT_FOUND, "no container " + name);
        }
        return c;
    }

    public synchronized Container createContainer(String name) throws TokenException {
        requireAny();
        if (containers.containsKey(name)) {
            throw new TokenException(TokenException.EXISTS, "container " + name + " exists");
        }
        return addContainer(name);
    }

    synchronized Container addContainer(String name) {
        Container c = new Container(this, name);
        containers.put(name, c);
        return c;
    }

    public synchronized void deleteContainer(String name) throws TokenException {
        requireAny();
        container(name);
        containers.remove(name);
    }

    public synchronized List<DataFile> files() {
        return new ArrayList<DataFile>(files.values());
    }

    public synchronized DataFile file(String name) throws TokenException {
        DataFile f = files.get(name);
        if (f == null) {
            throw new TokenException(TokenException.NOT_FOUND, "no file " + name);
        }
        return f;
    }

    /** A zero-filled file of size bytes with the given {@link DataFile} rights. */
    public synchronized DataFile createFile(String name, int size, int readRight, int writeRight) throws TokenException {
        requireAny();
        if (files.containsKey(name)) {
            throw new TokenException(TokenException.EXISTS, "file " + name + " exists");
        }
        if (size < 0) {
            throw new TokenException(TokenException.WRONG_LENGTH, "file size " + size);
        }
        DataFile f = new DataFile(this, name, size, readRight, writeRight);
        files.put(name, f);
        return f;
    }

    public synchronized void deleteFile(String name) throws TokenException {
        requireAny();
        file(name);
        files.remove(name);
    }
}
