/*
 * Defines the two-way callback that SDK calls report through. onResult delivers the final error
 * code together with a typed result and extra payload. onShowUI asks the app to show or hide UI
 * during the operation, tagged with a UICallbackType and a message. The generic parameters let
 * each call pick its own result and extra types; connectKey, for example, uses a String result and
 * no extra.
 */
package com.zenlevex.keyinterface;

/**
 * 从SDK返回的回调
 * <P>
 * 调用SDK函数之后，由此回调返回处理结果
 *
 */
public interface FTCallback<ResultInfo, ExtraInfo> {
    /**
     * 调用SDK相关接口后的返回回调
     * <p>
     * 此方法返回的是相关接口执行结果，在不同的接口中有不同的实现
     * @param errCode
     * @param resultInfo
     * @param extra
     */
    void onResult(FTUserErrCode errCode, ResultInfo resultInfo, ExtraInfo extra);

    /**
     * SDK操作过程中需要UI界面的回调
     * <p>
     * SDK中部分操作需要客户提供UI界面或者根据此回调或者重新布置某个控件状态等；比如蓝牙连接过程中弹出一个进度提示，客户可在此时弹出一个等待框，并提示用户相关操作；或者更改UI控件状态，避免蓝牙连接过程中再次连接；当相关操作返回时{@link FTCallback#onResult}会返回结果接口，此时应该进行相应的UI处理。
     * @param type
     * @param message
     */
    void onShowUI(UICallbackType type, String message);

    /**
     * 当SDK需要弹出界面时返回此种类型枚举，app根据枚举类型自己处理UI
     */
    enum UICallbackType{
        /**
         * 保留内容，请勿使用
         */
        FTF_CLOSE_WINDOW(0),
        /**
         * 输入pin码验证用户
         */
        FTF_USER_VERIFY_PIN(1),
        /**
         * 修改pin码
         */
        FTF_USER_CHANGE_PIN(2),
        /**
         * 保留内容，请勿使用
         */
        FTF_CHECK_SIGN(5),//保留内容，请勿使用
        /**
         * 保留内容，请勿使用
         */
        FTF_DO_SIGN(6),//保留内容，请勿使用
        /**
         * 通知客户隐藏/取消等待/进度框
         */
        FT_CLOSE_LOADING(100),
        /**
         * 通知用户正在获取sn。
         */
        FT_GET_SN(101),

        /**
         * 通知用户正在枚举设备内的证书
         */
        FT_ENUM_CERT(102),
        /**
         * 通知用户正在读取证书信息
         */
        FT_READ_CERT(103),
        /**
         * 通知用户正在进行签名
         */
        FT_SIGNNING(104),
        /**
         * 通知用户正在进行报文加密解密报文
         */
        FT_REVERSE(105),
        /**
         * 通知用户正在修改密码
         */
        FT_MODIFYING_PWD(106),
        /**
         * 通知用户正在连接蓝牙设备
         */
        FT_CONNECTING_BTKEY(107),
        /**
         * 通知用户正在询问是否为默认密码
         */
        FT_IS_DEFAULT_PIN(108),
        /**
         * 通知用户正在获取pin码剩余次数
         */
        FT_GET_PIN_REMAIN_TIMES(109),
        /**
         * 通知用户正在获取设备信息
         */
        FT_GET_TOKEN_INFO(110);

        /**
         * Numeric code given to each constant by the constructor; valueOf(int) maps numbers back
         * with its own switch rather than by reading this field.
         */
        private int value=0;
        UICallbackType(int value){
            this.value = value;
        }

        /**
         * Overloads the compiler-generated valueOf(String) with a lookup by number that covers
         * only the codes 0, 1, 2, 5 and 6; any other number, including 100 through 110, returns
         * null, so valueOf(101) gives null rather than FT_GET_SN.
         */
        public static UICallbackType valueOf(int value) {
            switch (value) {
                case 0:
                    return FTF_CLOSE_WINDOW;
                case 1:
                    return FTF_USER_VERIFY_PIN;
                case 2:
                    return FTF_USER_CHANGE_PIN;
                case 5:
                    return FTF_CHECK_SIGN;
                case 6:
                    return FTF_DO_SIGN;
                default:
                    return null;
            }
        }
    }
}
