// Stand-in part: what a native KeyPair handle points at: a key pair on a soft device (looked up by type and label) or one of no device.
package net.belrerix.stubs.natives;

import java.security.PrivateKey;
import java.security.PublicKey;

import net.belrerix.pki.PkiException;

final class KeyRef {
    final SoftDevice dev;
    final int type;
    final String label;
    private final KeyEntry own;

    KeyRef(SoftDevice dev, KeyEntry e) {
        this.dev = dev;
        this.type = e.type;
        this.label = e.label;
        this.own = dev == null ? e : null;
    }

    KeyEntry entry() throws PkiException {
        if (dev == null) {
            return own;
        }
        KeyEntry e = dev.find(type, label);
        if (e == null) {
            throw NativeState.fail(-1, "keypair deleted");
        }
        return e;
    }

    PublicKey pub() throws PkiException {
        return entry().pub();
    }

    /** The private key; on a device this needs the user PIN verified (or asks the PwdVerifier). */
    PrivateKey priv() throws PkiException {
        return dev == null ? own.clear : dev.privateKey(entry());
    }
}
