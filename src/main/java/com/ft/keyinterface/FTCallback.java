package com.ft.keyinterface;

/**
 * DeviceName and DeviceMac are generic type parameters, not classes; the implementer chooses both
 * types.
 */
public interface FTCallback<DeviceName, DeviceMac> {

    /**
     * 返回扫描到的设备，因为设备是单独存在的，所以回调函数可能存在多次
     *
     * @param deviceName
     * @param deviceMac
     */
    void onDeviceResult(DeviceName deviceName, DeviceMac deviceMac);

    /**
     * 返回执行结果
     *
     * @param result
     */
    void result(FTErrCode result);
}
