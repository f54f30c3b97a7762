/*
 * Listens for an app-internal broadcast carrying an NFC tag and hands the tag to DeviceManager2 so
 * it can check the card for devices. A lazily created singleton holds one receiver and one filter.
 * register must run before unregister has any effect, and it keeps the application context so the
 * same context is used to unregister.
 */
package net.belrerix.pki.crypto.android.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;

import net.belrerix.pki.crypto.android.device.DeviceManager2;

/**
 * NFC 发现事件管理器
 */
public class NfcDiscoveryManager {
    private static NfcDiscoveryManager instance;
    Context context;

    BroadcastReceiver nfcReceiver;
    IntentFilter discoveryFilter;

    private NfcDiscoveryManager(){
        discoveryFilter = new IntentFilter();
        // The filter matches only this custom action, so onReceive repeats the same test as a
        // guard.
        discoveryFilter.addAction("net.belrerix.pki.nfc.DISCOVERED");
    }

    public synchronized static NfcDiscoveryManager getInstance(){
        if(instance == null)
        {
            instance = new NfcDiscoveryManager();
        }

        return instance;
    }

    private void initReceiver()
    {
        if(nfcReceiver == null)
        {
            nfcReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if( "net.belrerix.pki.nfc.DISCOVERED".equals(action))
                    {
                        // The tag is taken from NfcAdapter.EXTRA_TAG and passed on as is, even
                        // when the broadcast carries no tag.
                        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                        //检测卡上有无设备
                        DeviceManager2.getInstance().refreshNfcDevices(tag);
                    }
                }
            };
        }
    }

    public void register(Context context)
    {
        if(context==null)
            return;
        // The application context is kept rather than the caller's, so unregister can use the same
        // context later.
        this.context = context.getApplicationContext();
        initReceiver();
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(nfcReceiver, discoveryFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(nfcReceiver, discoveryFilter);
        }
    }

    public void unregister()
    {
        if(context == null)
            return;
        if(nfcReceiver!=null)
        {
            context.unregisterReceiver(nfcReceiver);
            // Clearing the field lets a later register build a fresh receiver in initReceiver.
            nfcReceiver = null;
        }
    }
}
