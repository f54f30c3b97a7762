/*
 * Android service whose onBind gives each binding client a new ExternalUnionStubImpl, created with
 * this service passed in.
 */
package net.belrerix.pki.crypto.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import net.belrerix.pki.crypto.aidl.impl.ExternalUnionStubImpl;

/**
 * AIDL的服务端
 */
public class IExternalUnionService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new ExternalUnionStubImpl(IExternalUnionService.this);
    }
}
