/*
 * Entry point of one crypto provider: lifecycle calls (attach an activity or context, set config
 * values, refresh devices, release), plus one getter for each service interface.
 */
package net.belrerix.pki.crypto.android.api;

import android.app.Activity;
import android.content.Context;

import net.belrerix.pki.PkiException;

public interface Provider {
    void release() throws PkiException;

    void attachActivity(Activity activity);

    void attachContext(Context context) throws PkiException;

    void setConfig(String key, String value);

    void refreshDevices() throws PkiException;

    ConnectionManager getConnectionManager();

    CertificateService getCertificateService();

    CertEncryptor getCertEncryptor();

    CryptoHelper getCryptoHelper();

    DeviceManager2 getDeviceManager();

    SignOperator getSignOperator();

    KeyInstaller getKeyInstaller();

    PinVerifier getPinVerifier();
}
