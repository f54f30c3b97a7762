package ft.key.bt.sdk.scan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;

/**
 * 蓝牙扫描者
 */
public interface Scanner
{
    /** 释放资源 */
    public void release();
    
    /**
     * 初始化参数
     * 
     * @param context
     * @param listener
     */
    public void init(Context context, ScanListener listener);
    
    /**
     * 开始扫描
     */
    public void startScan();
    
    /**
     * 停止扫描
     */
    public void stopScan();
    
    /** 蓝牙扫描监听器 */
    public static interface ScanListener
    {
        /** 发现蓝牙设备 */
        public void onDeviceFound(BluetoothDevice device, Bundle extra);
        
        /**
         * 扫描完成后调用
         * 
         * 不止是被调用startScan时会被回调,当注册了Receiver,收到其他的扫描广播时也会被回调
         */
        public void onScanFinished();
    }
}
