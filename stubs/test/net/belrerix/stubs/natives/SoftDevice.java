// Stand-in part: a software crypto device of the native library (the file device, type 52, kept in its file; provider and pseudo devices in memory) with PINs, retry counts, key pairs, certificates and data objects.
package net.belrerix.stubs.natives;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.AccessDeniedException;
import net.belrerix.pki.Device;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PwdVerifier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The file device's file is the layout the app writes (FileUtils.createDeviceFile): int 2, int n,
 * n bytes of UTF-8 JSON, then the SHA-512 of those n bytes. The JSON is
 * {@code [serial, label, [key pairs], state]}; the app writes the first three with no key pairs, and
 * the state is added on the first change. A key pair is
 * {@code {"label","type","pub":SPKI,"priv":sealed PKCS#8,"certs":[DER]}} (binary values in Base64);
 * the state holds {@code "salt"}, {@code "pin":[-, user, SO]} with each PIN's
 * {@code {"mk":master key sealed under PBKDF2(PIN),"left":tries left}} and {@code "data":{id:{"mode","v"}}}.
 * A private key is sealed (AES-GCM) with the master key, which a right PIN unseals; a wrong PIN counts
 * down (from {@link #MAX_TRIES}) and at 0 the PIN is blocked. The file is read again whenever it
 * changed (an import replaces it), which logs the session out.
 */
final class SoftDevice {
    static final String USER_PIN = "12345678";
    static final String SO_PIN = "87654321";
    static final int MAX_TRIES = 10;
    static final int FILE_DEVICE = 52;
    private static final int ITERATIONS = 2000;

    final int type;
    final int devClass;
    final File file;
    final boolean mustLogin;
    String sn;
    String label;
    final ReentrantLock lock = new ReentrantLock();
    PwdVerifier verifier;

    private List<KeyEntry> keys = new ArrayList<KeyEntry>();
    private JSONObject data = new JSONObject();
    private byte[] salt;
    private final String[] wrapped = new String[3];
    private final int[] left = new int[3];
    private byte[] masterKey;
    private boolean soLoggedIn;
    private byte[] loaded;

    /** An in-memory device with the default PINs (the pseudo device needs no login). */
    SoftDevice(int type, int devClass, String sn, String label, boolean mustLogin) throws PkiException {
        this.type = type;
        this.devClass = devClass;
        this.file = null;
        this.mustLogin = mustLogin;
        this.sn = sn;
        this.label = label;
        initState(USER_PIN, SO_PIN);
        if (mustLogin) {
            masterKey = null;
        }
    }

    /** The file device over a file in the app's layout. */
    SoftDevice(File file) throws PkiException {
        this.type = FILE_DEVICE;
        this.devClass = Device.DEVICE_CLASS_SOFTWARE;
        this.file = file;
        this.mustLogin = true;
        sync();
    }

    // ---- the file

    /** Reads the payload of a device file, or null when it is missing or its digest is wrong. */
    static byte[] readPayload(File f) {
        if (!f.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readInt();
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            byte[] digest = new byte[64];
            in.readFully(digest);
            return Arrays.equals(MessageDigest.getInstance("SHA-512").digest(payload), digest) ? payload : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the file again when it changed since it was last read or written. */
    synchronized void sync() throws PkiException {
        if (file == null) {
            return;
        }
        byte[] payload = readPayload(file);
        if (payload == null) {
            NativeState.innerError(type, 7);
            throw NativeState.fail(-1, "device file missing or damaged: " + file);
        }
        if (Arrays.equals(payload, loaded)) {
            return;
        }
        try {
            JSONArray root = new JSONArray(NativeState.utf8(payload));
            sn = root.getString(0);
            label = root.getString(1);
            keys = new ArrayList<KeyEntry>();
            JSONArray ks = root.getJSONArray(2);
            for (int i = 0; i < ks.length(); i++) {
                JSONObject k = ks.getJSONObject(i);
                KeyEntry e = new KeyEntry(k.getInt("type"), k.getString("label"), b64(k.getString("pub")));
                e.sealed = b64(k.getString("priv"));
                JSONArray cs = k.getJSONArray("certs");
                for (int j = 0; j < cs.length(); j++) {
                    e.certs.add(b64(cs.getString(j)));
                }
                keys.add(e);
            }
            masterKey = null;
            soLoggedIn = false;
            if (root.length() > 3) {
                JSONObject st = root.getJSONObject(3);
                salt = b64(st.getString("salt"));
                JSONArray pins = st.getJSONArray("pin");
                for (int t = 1; t <= 2; t++) {
                    wrapped[t] = pins.getJSONObject(t).getString("mk");
                    left[t] = pins.getJSONObject(t).getInt("left");
                }
                data = st.getJSONObject("data");
            } else {
                initState(USER_PIN, SO_PIN);
                masterKey = null;
            }
            loaded = payload;
        } catch (org.json.JSONException e) {
            NativeState.innerError(type, 7);
            throw NativeState.fail(-1, "device file damaged: " + e.getMessage());
        }
    }

    private void save() throws PkiException {
        if (file == null) {
            return;
        }
        try {
            JSONArray ks = new JSONArray();
            for (KeyEntry e : keys) {
                JSONArray cs = new JSONArray();
                for (byte[] c : e.certs) {
                    cs.put(b64(c));
                }
                ks.put(new JSONObject().put("type", e.type).put("label", e.label).put("pub", b64(e.spki))
                        .put("priv", b64(e.sealed)).put("certs", cs));
            }
            JSONArray pins = new JSONArray().put(JSONObject.NULL);
            for (int t = 1; t <= 2; t++) {
                pins.put(new JSONObject().put("mk", wrapped[t]).put("left", left[t]));
            }
            JSONObject st = new JSONObject().put("salt", b64(salt)).put("pin", pins).put("data", data);
            byte[] payload = NativeState.utf8(new JSONArray().put(sn).put(label).put(ks).put(st).toString());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(2);
            out.writeInt(payload.length);
            out.write(payload);
            out.write(MessageDigest.getInstance("SHA-512").digest(payload));
            try (FileOutputStream f = new FileOutputStream(file)) {
                f.write(bytes.toByteArray());
            }
            loaded = payload;
        } catch (Exception e) {
            NativeState.innerError(type, 24);
            throw NativeState.fail(-1, "write device file fail: " + e.getMessage());
        }
    }

    /** New PINs and master key: every sealed private key is lost (format). */
    private void initState(String userPin, String soPin) throws PkiException {
        salt = NativeState.random(16);
        masterKey = NativeState.random(32);
        wrapped[1] = wrap(masterKey, userPin);
        wrapped[2] = wrap(masterKey, soPin);
        left[1] = MAX_TRIES;
        left[2] = MAX_TRIES;
    }

    // ---- PINs

    synchronized boolean verifyPin(int pinType, String pin) throws PkiException {
        sync();
        checkPinType(pinType);
        if (!mustLogin) {
            return true;
        }
        if (left[pinType] <= 0) {
            NativeState.innerError(type, 22);
            return false;
        }
        byte[] mk = unwrap(wrapped[pinType], pin);
        if (mk == null) {
            left[pinType]--;
            save();
            NativeState.innerError(type, 22);
            return false;
        }
        left[pinType] = MAX_TRIES;
        if (pinType == Device.USER_PWD) {
            masterKey = mk;
        } else {
            soLoggedIn = true;
        }
        save();
        return true;
    }

    synchronized boolean changePin(int pinType, String oldPin, String newPin) throws PkiException {
        if (!verifyPin(pinType, oldPin)) {
            return false;
        }
        wrapped[pinType] = wrap(unwrap(wrapped[pinType], oldPin), newPin);
        save();
        return true;
    }

    /** Sets the user PIN from the SO PIN. */
    synchronized boolean unlockPin(String soPin, String newPin) throws PkiException {
        if (!verifyPin(Device.SO_PWD, soPin)) {
            return false;
        }
        wrapped[1] = wrap(unwrap(wrapped[2], soPin), newPin);
        left[1] = MAX_TRIES;
        save();
        return true;
    }

    synchronized int triesLeft(int pinType) throws PkiException {
        sync();
        checkPinType(pinType);
        return left[pinType];
    }

    synchronized void format(String soPin, String userPin) throws PkiException {
        sync();
        keys.clear();
        data = new JSONObject();
        initState(userPin, soPin);
        if (mustLogin) {
            masterKey = null;
        }
        save();
    }

    private void checkPinType(int pinType) throws PkiException {
        if (pinType != Device.USER_PWD && pinType != Device.SO_PWD) {
            throw NativeState.fail(-1, "bad password type " + pinType);
        }
    }

    /**
     * The user PIN must be verified for private keys and writes. When it is not, the registered
     * PwdVerifier is asked, as the native library does; it answers 1 when it verified the PIN.
     */
    void login() throws PkiException {
        sync();
        if (masterKey != null) {
            return;
        }
        PwdVerifier v = verifier != null ? verifier : NativeState.globalVerifier;
        if (v != null) {
            Device d = new Device(NativeState.put(this));
            try {
                if (v.verifyPassword(d, Device.USER_PWD, "verify user PIN") == 1 && masterKey != null) {
                    return;
                }
            } finally {
                d.free();
            }
        }
        NativeState.innerError(type, 21);
        throw new AccessDeniedException("user PIN not verified");
    }

    private byte[] key() {
        return masterKey;
    }

    // ---- key pairs

    synchronized List<KeyEntry> keys() throws PkiException {
        sync();
        return new ArrayList<KeyEntry>(keys);
    }

    synchronized KeyEntry find(int keyType, String keyLabel) throws PkiException {
        sync();
        for (KeyEntry e : keys) {
            if (e.label.equals(keyLabel) && (keyType <= 0 || e.type == keyType)) {
                return e;
            }
        }
        return null;
    }

    synchronized KeyEntry findByPublicKey(byte[] spki) throws PkiException {
        sync();
        for (KeyEntry e : keys) {
            if (Arrays.equals(e.spki, spki)) {
                return e;
            }
        }
        return null;
    }

    /** Stores a key pair, replacing one of the same type and label. */
    synchronized KeyEntry add(int keyType, String keyLabel, java.security.PublicKey pub, PrivateKey priv) throws PkiException {
        login();
        KeyEntry e = new KeyEntry(keyType, keyLabel, pub.getEncoded());
        e.sealed = seal(key(), priv.getEncoded());
        KeyEntry old = find(keyType, keyLabel);
        if (old != null) {
            e.certs.addAll(old.certs);
            keys.remove(old);
        }
        keys.add(e);
        save();
        return e;
    }

    synchronized PrivateKey privateKey(KeyEntry e) throws PkiException {
        login();
        byte[] pkcs8 = unseal(key(), e.sealed);
        if (pkcs8 == null) {
            NativeState.innerError(type, 9);
            throw NativeState.fail(-1, "keypair damaged");
        }
        return Algs.privateKey(pkcs8);
    }

    synchronized void delete(KeyEntry e) throws PkiException {
        login();
        keys.remove(find(e.type, e.label));
        save();
    }

    /** Adds a certificate to the key pair holding its public key; false when there is none. */
    synchronized boolean addCert(byte[] der, byte[] spki) throws PkiException {
        KeyEntry e = findByPublicKey(spki);
        if (e == null) {
            return false;
        }
        login();
        if (!e.hasCert(der)) {
            e.certs.add(der);
            save();
        }
        return true;
    }

    synchronized void removeCert(KeyEntry e, int index) throws PkiException {
        login();
        KeyEntry cur = find(e.type, e.label);
        if (cur == null || index < 0 || index >= cur.certs.size()) {
            throw NativeState.fail(-1, "no such certificate");
        }
        cur.certs.remove(index);
        save();
    }

    // ---- data objects

    synchronized void createData(int id, String mode, int size) throws PkiException {
        login();
        try {
            data.put(Integer.toString(id), new JSONObject().put("mode", mode).put("v", b64(new byte[size])));
        } catch (org.json.JSONException e) {
            throw new PkiException(e);
        }
        save();
    }

    synchronized void deleteData(int id) throws PkiException {
        login();
        data.remove(Integer.toString(id));
        save();
    }

    synchronized byte[] readData(int id) throws PkiException {
        sync();
        JSONObject o = data.optJSONObject(Integer.toString(id));
        if (o == null) {
            throw NativeState.fail(-1, "no data object " + id);
        }
        return b64(o.optString("v"));
    }

    synchronized void writeData(int id, int offset, byte[] b) throws PkiException {
        byte[] cur = readData(id);
        login();
        byte[] next = Arrays.copyOf(cur, Math.max(cur.length, offset + b.length));
        System.arraycopy(b, 0, next, offset, b.length);
        try {
            data.getJSONObject(Integer.toString(id)).put("v", b64(next));
        } catch (org.json.JSONException e) {
            throw new PkiException(e);
        }
        save();
    }

    // ---- sealing

    private byte[] pinKey(String pin) throws PkiException {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        } catch (Exception e) {
            throw new PkiException(e);
        }
    }

    private String wrap(byte[] mk, String pin) throws PkiException {
        return b64(seal(pinKey(pin), mk));
    }

    private byte[] unwrap(String w, String pin) throws PkiException {
        return w == null ? null : unseal(pinKey(pin), b64(w));
    }

    static byte[] seal(byte[] key, byte[] plain) throws PkiException {
        try {
            byte[] iv = NativeState.random(12);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(plain);
            byte[] r = Arrays.copyOf(iv, 12 + ct.length);
            System.arraycopy(ct, 0, r, 12, ct.length);
            return r;
        } catch (Exception e) {
            throw new PkiException(e);
        }
    }

    /** null when the key does not open it */
    static byte[] unseal(byte[] key, byte[] sealed) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
            return c.doFinal(sealed, 12, sealed.length - 12);
        } catch (Exception e) {
            return null;
        }
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static byte[] b64(String s) {
        return Base64.getDecoder().decode(s);
    }
}
