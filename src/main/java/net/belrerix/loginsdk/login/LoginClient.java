package net.belrerix.loginsdk.login;

import android.app.Activity;

public interface LoginClient {
    public interface ResultCallback {

        /**
         * Called when result handled.
         *
         * @param loginType 二维码类型：1=扫码登录  2=扫码解密
         * @param resultCode 登录结果 0=失败 1=成功
         * @param msg 处理结果信息
         */
        void onResult(Integer loginType, Integer resultCode, String msg);
    }

    void startQrLogin(Activity activity, String content, CryptoService service, ResultCallback resultCallback);
}
