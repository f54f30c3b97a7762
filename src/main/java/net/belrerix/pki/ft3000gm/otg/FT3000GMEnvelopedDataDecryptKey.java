/*
 * Adapts the OTG device's decryption to DecryptKeyProvider and remembers the certificate reported
 * by the latest decrypt.
 */
package net.belrerix.pki.ft3000gm.otg;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DecryptKeyProvider;

public class FT3000GMEnvelopedDataDecryptKey implements DecryptKeyProvider {
    private Ft3000gmOtgDevice device = null;
    private Certificate cert = null;

    public FT3000GMEnvelopedDataDecryptKey(Ft3000gmOtgDevice device) {
            this.device = device;
    }

    @Override
    public byte[] decrypt(int idType, byte[] id, int algorithm, Object param, byte[] encKey) {
        try {
            if (device == null) return null;

            StringBuffer name = new StringBuffer();
            // encKey goes to the device unchanged for every algorithm; name is an out-parameter
            // that receives the certificate text.
            byte[] data = device.decrypt(idType, id, algorithm, param, encKey, name);

            // the previously found certificate is kept when no certificate is reported
            if (name.length() != 0)
                cert = new Certificate(name.toString());

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Certificate getDecryptCertificate() {
            return cert;
    }
}
