/*
 * Deprecated Android service whose onBind gives each binding client a new CertStubImpl, created
 * with this service passed in.
 */
package net.belrerix.pki.crypto.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import net.belrerix.pki.crypto.aidl.impl.CertStubImpl;

/**
 * AIDL的服务端。
 * @deprecated 该服务已经废弃
 *
 */
@Deprecated
public class ICertService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new CertStubImpl(ICertService.this);
    }
}
