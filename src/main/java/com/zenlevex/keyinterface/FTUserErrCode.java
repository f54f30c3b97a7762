/*
 * Lists the error codes returned to the app layer, each with a fixed number from 0 to 38 and its
 * own getInfo() body returning a Chinese message for display. The numbers follow declaration order
 * with no gaps, so getValue() equals ordinal() for every constant; adding a constant anywhere but
 * the end keeps the explicit numbers but breaks that equality. Callers pass a constant to
 * FTCallback.onResult, often with its getInfo() text as the result.
 */
package com.zenlevex.keyinterface;

/**
 * 用于返回给上层的错误值
 *
 */

public enum FTUserErrCode{
    /**
     * 操作成功。
     */
    FT_SUCCESS(0) {
        // Returned by sendApdu when the native engine reports 0.
        @Override
        public String getInfo() {
            return "操作成功";
        }
    },
    /**
     * 操作失败。
     */
    FT_OPERATION_FAILED(1) {
        @Override
        public String getInfo() {
            return "操作失败";
        }
    },
    /**
     * 设备未连接。
     */
    FT_NO_DEVICE(2){
        // sendApdu returns this without calling the engine whenever the Bluetooth connected flag
        // is false.
        @Override
        public String getInfo() {
            return "设备未连接";
        }
    },
    /**
     * 当前设备繁忙。
     */
    FT_DEVICE_BUSY(3) {
        @Override
        public String getInfo() {
            return "设备忙";
        }
    },
    /**
     * 参数错误。
     */
    FT_INVALID_PARAMETER(4) {
        // sendApdu maps native code 0x60010001 to this constant.
        @Override
        public String getInfo() {
            return "参数错误";
        }
    },   /*---设备-------密码错误*/
    /**
     * 密码错误。
     */
    FT_PASSWORD_WRONG(5) {
        @Override
        public String getInfo() {
            return "密码错误";
        }
    },  /*---用户取消操作-------*/
    /**
     * 用户取消操作。
     */
    FT_USER_CANCEL(6) {
        @Override
        public String getInfo() {
            return "用户取消操作";
        }
    },
    /**
     * 操作超时。
     */
    FT_OPERATION_TIMEOUT(7) {
        @Override
        public String getInfo() {
            return "操作超时";
        }
    },
    /**
     * 没有找到证书或对应密钥对。
     */
    FT_NO_CERT(8){
        @Override
        public String getInfo() {
            return "没有找到证书或对应密钥对";
        }
    },
    /**
     * 证书格式不正确。
     */
    FT_CERT_INVALID(9) {
        @Override
        public String getInfo() {
            return "证书格式不正确";
        }
    },
    /**
     * 操作失败，其他错误。
     */
    FT_OTHER_ERROR(10){
        // Fallback for sendApdu: any nonzero native code not matched by a specific branch, such as
        // 0x60010002, ends here.
        @Override
        public String getInfo() {
            return "其他错误";
        }
    },
    /**
     * PIN码锁定
     */
    FT_PIN_LOCK(11){
        @Override
        public String getInfo() {
            return "PIN码锁定";
        }
    },
    /**
     * 操作被打断（如来电等）。
     */
    FT_OPERATION_INTERRUPT(12) {
        @Override
        public String getInfo() {
            return "操作被打断（如来电等）";
        }
    },
    /**
     * 通讯错误。
     */
    FT_COMM_ERROR(13) {
        // sendApdu maps native 0x60010040, and any code whose upper 16 bits are 0x6006, to this
        // constant.
        @Override
        public String getInfo() {
            return "通讯错误";
        }
    },
    /**
     * 设备电量不足，不能进行通讯。
     */
    FT_ENERGY_LOW(14){
        // sendApdu maps native code 0x60010010 here.
        @Override
        public String getInfo() {
            return "设备电量不足，不能进行通讯";
        }
    },
    /**
     * 设备类型不匹配。
     */
    FT_INVALID_DEVICE_TYPE(15){
        @Override
        public String getInfo() {
            return "设备类型不匹配";
        }
    },
    /**
     * 证书过期。
     */
    FT_CERT_EXPIRED(16) {
        @Override
        public String getInfo() {
            return "证书过期";
        }
    },
    /**
     * 证书未生效。
     */
    FT_CERT_NOT_FROM_FUTURE(17){
        @Override
        public String getInfo() {
            return "证书未生效";
        }
    },
    /**
     * 沒有录音权限。
     */
    FT_NO_RECORD_PERMISSION(18){
        @Override
        public String getInfo() {
            return "沒有录音权限";
        }
    },
    /**
     * 通讯超时
     */
    FT_COMM_TIMEOUT(19){
        @Override
        public String getInfo() {
            return "通讯超时";
        }
    },
    /**
     * 序列号不匹配
     */
    FT_SN_NOTMATCH(20){
        @Override
        public String getInfo() {
            return "序列号不匹配";
        }
    },
    /**
     * 新旧密码相同
     */
    FT_SAME_PASSWORD(21){
        @Override
        public String getInfo() {
            return "新旧密码相同";
        }
    },
    /**
     * 密码长度错误
     */
    FT_PASSWORD_INVALID_LENGTH(22){
        @Override
        public String getInfo() {
            return "密码长度错误";
        }
    },
    /**
     * 密码包含特殊字符
     */
    FT_PASSWORD_INVALID(23){
        @Override
        public String getInfo() {
            return "密码包含特殊字符";
        }
    },
    /**
     * 简单密码
     */
    FT_PASSWORD_TOO_SIMPLE(24){
        @Override
        public String getInfo() {
            return  "简单密码";
        }
    },
    /**
     * 没有匹配到证书
     */
    FT_CERT_NOTMATCH(25){
        @Override
        public String getInfo() {
            return  "没有匹配到证书";
        }
    },
    /**
     * 此应用没有得到蓝牙设置的授权
     */
    FT_BLE_APP_NOT_BLE_AUTHORIZE(26){
        @Override
        public String getInfo() {
            return "此应用没有得到蓝牙设置的授权";
        }
    },
    /**
     * 手机蓝牙未开启
     */    
    FT_PHONE_BT_CLOSE(27){
        @Override
        public String getInfo() {
            return "手机蓝牙未开启";
        }
    },
     /**
     * 此设备不支持蓝牙4.0协议
     */   
    FT_BLE_PLATFORM_NOT_SUPPORT_BLE(28){
        // connectKey reports this, with this message as the String result, when the comm type is
        // BT4 and the platform is below API 18 or lacks the Bluetooth LE feature.
        @Override
        public String getInfo() {
            return "此设备不支持蓝牙4.0协议";
        }
    },
     /**
     * 取消连接设备
     */
    FT_BLE_CANCEL_CONNECT_DEVICE(29){
        @Override
        public String getInfo() {
            return "取消连接设备";
        }
    },
     /**
     * 签名报文格式不正确
     */
    FT_SIGN_MESSAGE_ERROR(30){
        @Override
        public String getInfo() {
            return "签名报文格式不正确";
        }
    },
     /**
     * 签名算法错误
     */
    FT_SIGN_ALG_ERROR(31){

        @Override
        public String getInfo() {
            return "签名算法错误";
        }
    },
    /**
     * 蓝牙连接成功
     */
    FT_BT_CONNECT_SUCCESS(32){
        // connectKey delivers this as its result, with this message as the result string, when it
        // is already connected to the requested address.
        @Override
        public String getInfo() {
            return "蓝牙连接成功";
        }
    },
    /**
     * 蓝牙断开连接
     */
    FT_BT_DISCONNECT(33){
        @Override
        public String getInfo() {
            return "蓝牙连接断开";
        }
    },
    /**
     * 定位服务未开启
     */
    FT_LOCATION_CLOSE(34){
        @Override
        public String getInfo() {
            return "您的定位服务未开启";
        }
    },
    /**
     * 动态获取位置权限
     */
    FT_NO_LOCATION_PERMISSION(35){
        @Override
        public String getInfo() {
            return "需要动态申请位置权限";
        }
    },
    /**
     * 设备密码为初始密码
     */
    FT_DEFAULT_PIN(36){
        @Override
        public String getInfo() {
            return "设备密码为初始密码！";
        }
    },
    /**
     * 设备密码不是初始密码
     */
    FT_NOT_DEFAULT_PIN(37){
        @Override
        public String getInfo() {
            return "设备密码不是初始密码！";
        }
    },
    /**
     * 有来电，操作终止
     */
    FT_HAS_PHONE_CALL(38){
        @Override
        public String getInfo() {
            return "有来电，操作终止";
        }
    };
    /**
     * Each constant supplies its own body returning a fixed, non-null message, so callers can use
     * the result directly as display text.
     */
    public abstract String getInfo();

    /**
     * Set once by the constructor; the initializer 0 is overwritten for every constant.
     */
    private int value=0;
    FTUserErrCode(int value) {
        this.value=value;
    }

    /**
     * Returns the explicit number, e.g. FT_PASSWORD_WRONG gives 5 and FT_HAS_PHONE_CALL gives 38.
     */
    public int getValue(){
        return value;
    }
}
