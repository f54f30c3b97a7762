/*
 * Handles the broadcasts that IKeyInterfaceImp registers in audio mode. On a headset plug change
 * it tears down or restarts the native engine and announces the connection state. Phone-state
 * changes are forwarded for call tracking. It writes the owner's headsetPlugged field and reads
 * its static context, engine and comm type directly.
 */
package com.zenlevex.keyinterface.implement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zenlevex.audio.BluetoothManager2;
import com.zenlevex.impl.comm.BtCommon;
import com.zenlevex.util.Logger;

/**
 * 耳机插拔与来电状态的广播接收器
 */
class HeadsetPhoneReceiver extends BroadcastReceiver {
    private final IKeyInterfaceImp keyInterface;

    HeadsetPhoneReceiver(IKeyInterfaceImp keyInterfaceImp) {
        this.keyInterface = keyInterfaceImp;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 处理接收到的广播
        String action = intent.getAction();
        Logger.logVerbose(IKeyInterfaceImp.TAG, action + "");
        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // State 0 means unplugged and 1 plugged; a missing extra defaults to 0 and is treated
            // as an unplug, and other values are ignored.
            if (intent.getIntExtra("state", 0) == 0) {
                keyInterface.headsetPlugged = false;
                BluetoothManager2.getInstance(IKeyInterfaceImp.appContext).suspendAudio();
                BluetoothManager2.getInstance(IKeyInterfaceImp.appContext).resumeAudio();
                BluetoothManager2.getInstance(IKeyInterfaceImp.appContext).resetAudioUse();
                IKeyInterfaceImp.keyEngine.release();
                keyInterface.sendConnectionState(BtCommon.CommType.FT_COMMTYPE_AUDIO, false);
            } else if (intent.getIntExtra("state", 0) == 1) {
                keyInterface.headsetPlugged = true;
                IKeyInterfaceImp.nativeInitialize(context);
                keyInterface.sendConnectionState(BtCommon.CommType.FT_COMMTYPE_AUDIO, true);
            }
        } else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            // Forwarded only while the static comm type is still audio.
            if(IKeyInterfaceImp.commType==BtCommon.CommType.FT_COMMTYPE_AUDIO){
                keyInterface.onPhoneStateChanged(context,intent);
            }
        }
    }
}
