/*
 * Serves as the single Provider entry point. Lifecycle calls go to the ContextHolder singleton,
 * and configuration and device refresh go to the device-layer DeviceManager2 singleton. Each
 * service getter builds a fresh implementation object. The getters share no state with the
 * factory, so two calls to the same getter give two independent objects, each with its own state.
 */
package net.belrerix.pki.crypto.android.signing;

import android.app.Activity;
import android.content.Context;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.app.ContextHolder;
import net.belrerix.pki.crypto.android.api.CertificateService;
import net.belrerix.pki.crypto.android.api.CertEncryptor;
import net.belrerix.pki.crypto.android.api.ConnectionManager;
import net.belrerix.pki.crypto.android.api.CryptoHelper;
import net.belrerix.pki.crypto.android.api.KeyInstaller;
import net.belrerix.pki.crypto.android.api.PinVerifier;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.api.SignOperator;
import net.belrerix.pki.crypto.android.device.DeviceManager2;
import net.belrerix.pki.crypto.android.util.MainThreadGuard;

public class CryptoFactoryImpl implements Provider {

    private CryptoFactoryImpl() {
    }

    /**
     * Created lazily by getInstance. It is package-private, so code in this package can read or
     * replace it directly.
     */
    static CryptoFactoryImpl instance;

    /**
     * Synchronized on the class, so two threads calling at once cannot each see null and each
     * build their own instance.
     */
    public static synchronized CryptoFactoryImpl getInstance() {
        if (instance == null) {
            instance = new CryptoFactoryImpl();
        }
        return instance;
    }

    @Override
    public void release() {
        ContextHolder.getInstance().release();
    }

    @Override
    public void attachActivity(Activity activity) {
        ContextHolder.getInstance().setActivity(activity);
    }

    @Override
    public void attachContext(Context context) {
        ContextHolder.getInstance().init(context);
    }

    @Override
    public void setConfig(String key, String value) {
        DeviceManager2 manager2 = DeviceManager2.getInstance();
        manager2.putExtraParam(key, value);
    }

    @Override
    public synchronized void refreshDevices() throws PkiException {

        // The background-thread guard runs before any device work. The method is synchronized, so
        // concurrent refreshes through the one factory run one at a time.
        MainThreadGuard.ensureBackgroundThread();

        DeviceManager2 manager2 = DeviceManager2.getInstance();

        manager2.refreshAll();
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return new ConnectionImpl();
    }

    @Override
    public CertificateService getCertificateService() {
        return new CertificateServiceImpl();
    }

    @Override
    public CertEncryptor getCertEncryptor() {
        return new EnvelopeDecryptor();
    }

    @Override
    public CryptoHelper getCryptoHelper() {
        return new SignedDataSigner();
    }

    /**
     * Fully qualified because the imported DeviceManager2 is the device-layer class, not this API
     * type.
     */
    @Override
    public net.belrerix.pki.crypto.android.api.DeviceManager2 getDeviceManager() {
        return new DeviceManagerImpl();
    }

    @Override
    public SignOperator getSignOperator() {
        return new DeviceSigner();
    }

    @Override
    public KeyInstaller getKeyInstaller() {
        return new PdfSignerImpl();
    }

    @Override
    public PinVerifier getPinVerifier() {
        return new SignedFormImpl();
    }
}
