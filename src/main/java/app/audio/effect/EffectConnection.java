package app.audio.effect;

import com.zenlevex.util.Logger;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Exceptions are swallowed. effectService may then stay null, and unbind will skip re-enabling the
 * effect.
 */
class EffectConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.logVerbose("AudioEff", "onServiceConnected()");
        try {
            EffectServiceBinder.effectService = EffectServiceBinder.createMethod.invoke(null, service);
            EffectServiceBinder.queryEnabled();
        } catch (Exception e) {}
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        EffectServiceBinder.effectService = null;
    }
}
