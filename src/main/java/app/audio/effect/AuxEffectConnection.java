package app.audio.effect;

import com.zenlevex.util.Logger;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Any exception is ignored. effectService may stay null or enabled stay false, and unbind then
 * leaves the effect unchanged.
 */
class AuxEffectConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.logVerbose("AudioEff", "onServiceConnected()");
        try {
            AuxEffectServiceBinder.effectService = AuxEffectServiceBinder.createMethod.invoke(null, service);
            AuxEffectServiceBinder.queryEnabled();
        } catch (Exception ignored) {}
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AuxEffectServiceBinder.effectService = null;
    }
}
