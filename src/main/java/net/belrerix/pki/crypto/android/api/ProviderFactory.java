/*
 * Returns the CryptoFactoryImpl singleton for provider id 2, and null for any other id.
 */
package net.belrerix.pki.crypto.android.api;

import net.belrerix.pki.crypto.android.signing.CryptoFactoryImpl;

public class ProviderFactory {
    public static Provider createProvider(int providerId) {
        if (providerId == 2) {
            return CryptoFactoryImpl.getInstance();
        }
        return null;
    }
}
