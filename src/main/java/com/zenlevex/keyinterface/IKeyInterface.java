package com.zenlevex.keyinterface;

import android.content.Context;

/**
 * Description: SDK的接口封装，外部开发人员可以根据此接口文档进行SDK的快速开发<br>
 *
 */
public interface IKeyInterface {
    /**
     * 连接设备接口，连接蓝牙设备或者电话蓝牙设备。
     * <p>
     * 连接结果通过callback返回
     *
     * @param context
     * @param futureKeyMac
     * @param timeout
     * @param callback
     */
    void connectKey(Context context, String futureKeyMac, int timeout, FTCallback<String, Void> callback);

    /**
     * 作用：断开设备。<p>
     * 当app销毁或者不需要读取设备时应调用此接口断开蓝牙连接。<p>
     * 该方法能断开当前连接的蓝牙设备。
     */
    void disConnectKey();

    /**
     * 获取动态库版本<br>
     *
     * @return 返回动态库版本号
     */
    String getLibVersion();

    /**
     * CPU卡执行APDU指令函数。
     * <p>
     * 该函数是对CPU卡执行APDU指令的封装函数
     *
     * @param cmdApdu 输入参数，命令APDU数据内容。
     * @param resApdu 输出参数，返回的APDU数据内容。
     * @param resLen  输入输出参数。<br>
     *                输入时 :表示数组resApdu的长度；<br>
     *                输出时 :接口返回后，表示数组resApdu的有效长度。
     * @return FT_SUCCESS表示操作成功；其他表示错误
     */
    FTUserErrCode sendApdu(byte[] cmdApdu, byte[] resApdu, Integer resLen);


}
