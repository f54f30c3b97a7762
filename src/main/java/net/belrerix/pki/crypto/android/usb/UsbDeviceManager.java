/*
 * Tracks USB attach and detach broadcasts for devices whose vendor and product IDs are on a
 * configured allow list. For each one it asks DeviceManager2 to refresh its OTG devices and then
 * DeviceBroadcaster to announce a change. init must run first: it stores the context and
 * UsbManager and registers a permission receiver and an attach/detach receiver. The allow list
 * stays empty until loadAllowedDevices runs, so until then every device is filtered out. When an
 * allowed device is attached without permission, a request is sent, and the refresh waits for the
 * grant broadcast, which rescans through checkAttachedDevices.
 */
package net.belrerix.pki.crypto.android.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.crypto.android.bean.OTGConfigParams;
import net.belrerix.pki.crypto.android.bean.SupportiveDeviceConfigItem;
import net.belrerix.pki.crypto.android.device.DeviceBroadcaster;
import net.belrerix.pki.crypto.android.device.DeviceManager2;
import net.belrerix.pki.crypto.android.util.ConfigManager;

/**
 * 管理USB设备热插拔事件
 */

public class UsbDeviceManager{
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static UsbDeviceManager instance = new UsbDeviceManager();
    private UsbDeviceManager()
    {
    }

    /**
     * 获取实例
     */
    public static UsbDeviceManager getInstance()
    {
        return instance;
    }


    /**
     * 允许的设备列表
     */
    private ArrayList<UsbDeviceId> allowedDevices =new  ArrayList<UsbDeviceId>();

    private Context context = null;
    /**
     * Stays null until registerReceivers runs, and both permission requests in this class pass it
     * to requestPermission.
     */
    PendingIntent permissionIntent = null;
    UsbManager usbManager = null;

    private BroadcastReceiver permissionReceiver = null;
    private BroadcastReceiver attachReceiver = null;

    /**
     * 处理设备插拔
     * @param action  USB_DEVICE_ATTACHED 或 USB_DEVICE_DETACHED
     */
    private void handleDeviceEvent(String action, UsbDevice device)
    {
        UsbDeviceId eventDevId = new UsbDeviceId(device.getVendorId(), device.getProductId());
        //过滤设备
        if (!isAllowed(eventDevId, allowedDevices))
            return;

        //插入设备事件，检查权限，没有权限就申请权限，由PermissionReceiver设置on监听事件
        if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
        {
            // Only attach events check permission; a detach of an allowed device goes straight to
            // the refresh below.
            if (!usbManager.hasPermission(device))
            {
                usbManager.requestPermission(device, permissionIntent);
                return;
            }
        }

        refreshOtgDevices(eventDevId);
    }

    private void refreshOtgDevices(UsbDeviceId devId)
    {
        final int vendorId = devId.vendorId;
        final int productId = devId.productId;

        // Each event starts its own thread, so onReceive returns without waiting for the refresh.
        // Two quick events can therefore refresh at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceManager2.getInstance().refreshOtgDevices(vendorId, productId);
                DeviceBroadcaster.getInstance().sendDeviceChange();
            }
        }).start();
    }

    /**
     * 判断设备 devId 是否在 allows 里
     */
    private boolean isAllowed(UsbDeviceId devId, List<UsbDeviceId> allows)
    {
        if(devId == null)
            return false;

        // A null or empty allow list rejects everything, which is the state before
        // loadAllowedDevices has run.
        if(allows==null || allows.size()==0)
            return false;

        //过滤设备
        for(int i=0 ; i<allows.size(); i++)
        {
            UsbDeviceId item = allows.get(i);
            // Both IDs must match: an entry with vendor 10 and product 20 accepts a device (10,
            // 20) but not (10, 21).
            if(item.vendorId == devId.vendorId && devId.productId == item.productId)
                return true;
        }
        return false;
    }

    private void registerReceivers()
    {
        //已获得USB权限接收器，该接收器是在收到设备插入事件但无USB权限时由程序申请权限得到的
        if(permissionReceiver == null) {

            permissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // This action must be the same string used for the permission Intent and its
                    // filter below.
                    if ("com.Android.example.USB_PERMISSION".equals(action)) {
                        synchronized (this) {
                            UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                            // A denied permission does nothing. A grant rescans all attached
                            // devices, not only the one that was granted.
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (device != null) {
                                    checkAttachedDevices();
                                }
                            }
                        }
                    }
                }
            };

            // The request code is 0, so each permission request reuses this one intent. It is
            // mutable so the system can add the device and grant extras.
            Intent permission = new Intent("com.Android.example.USB_PERMISSION");
            // Setting the package makes the broadcast go only to this app, where the not-exported
            // receiver can still get it.
            permission.setPackage(context.getPackageName());
            int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            permissionIntent = PendingIntent.getBroadcast(context, 0, permission, piFlags);

            IntentFilter filter = new IntentFilter("com.Android.example.USB_PERMISSION");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later the permission receiver is registered as not exported.
                context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(permissionReceiver, filter);
            }
        }

        //设备接收器
        if(attachReceiver == null)
        {
            attachReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if(device == null){
                        return;
                    }

                    handleDeviceEvent(action, device);
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

            context.registerReceiver(attachReceiver, filter);
        }
    }

    /**
     * 初始化
     */
    public void init(Context context)
    {
        // The context is kept as given and is used both to register and to unregister the
        // receivers.
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Without a UsbManager, init returns before registering, so the receivers and
        // permissionIntent stay null.
        if (usbManager==null)
            return;

        registerReceivers();
    }

    /**
     * 加载当前配置的USB设备列表
     */
    public void loadAllowedDevices()
    {
        // A new list replaces the old one on each call so entries do not build up, and config
        // items without OTG parameters are skipped.
        allowedDevices = new ArrayList<UsbDeviceId>();
        List<SupportiveDeviceConfigItem> config = ConfigManager.getInstance().getSupportiveDevices();

        for (int i=0 ; i<config.size(); i++)
        {
            OTGConfigParams otgConfig = config.get(i).getOtgParams();
            if(otgConfig==null)
                continue;

            UsbDeviceId pnpId = new UsbDeviceId(otgConfig.getVid(), otgConfig.getPid());
            allowedDevices.add(pnpId);
        }
    }


    /**
     * 注销广播接收器
     */
    public void unregisterReceivers()
    {
        // Does nothing before init. Each receiver is unregistered once and cleared so a later init
        // registers it again.
        if (context==null)
            return;

        if(attachReceiver!=null)
        {
            context.unregisterReceiver(attachReceiver);
            attachReceiver = null;
        }

        if(permissionReceiver!=null)
        {
            context.unregisterReceiver(permissionReceiver);
            permissionReceiver=null;
        }
    }

    public void checkAttachedDevices()
    {
        if(usbManager==null)
            return;

        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();

        // With no USB devices attached, a refresh with vendor and product 0 is still run, followed
        // by a change broadcast.
        if(devices.isEmpty())
        {
            //通知服务设备变动，刷新设备列表
            DeviceManager2.getInstance().refreshOtgDevices(0,0);
            DeviceBroadcaster.getInstance().sendDeviceChange();
            return ;
        }

        Iterator<UsbDevice> iterator = devices.values().iterator();

        // Stops at the first allowed device in map order. If it lacks permission, the method
        // requests it and returns without refreshing, and the grant broadcast calls this method
        // again.
        while(iterator.hasNext())
        {
            UsbDevice usbDevice = iterator.next();

            UsbDeviceId eventDevId = new UsbDeviceId(usbDevice.getVendorId(), usbDevice.getProductId());
            if(isAllowed(eventDevId, allowedDevices))
            {
                if (!usbManager.hasPermission(usbDevice))
                {
                    usbManager.requestPermission(usbDevice, permissionIntent);
                    return;
                }

                // Unlike refreshOtgDevices(UsbDeviceId), this runs on the caller's thread.
                DeviceManager2.getInstance().refreshOtgDevices(eventDevId.vendorId, eventDevId.productId);
                DeviceBroadcaster.getInstance().sendDeviceChange();
                return;
            }
        }

        //通知服务设备变动，刷新设备列表
        DeviceManager2.getInstance().refreshOtgDevices(0,0);
        DeviceBroadcaster.getInstance().sendDeviceChange();
    }
}
