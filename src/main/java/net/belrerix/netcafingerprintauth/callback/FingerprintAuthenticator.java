package net.belrerix.netcafingerprintauth.callback;

import net.belrerix.netcafingerprintauth.bean.QRCode;

public interface FingerprintAuthenticator {

    void cancel();

    /**
     * 绑定指纹
     *
     * @param listener 结果回调
     * @param bean 二维码信息
     */
    void startRegister(final AuthListener listener, final QRCode bean);

    /**
     * 用指纹登录
     *
     * @param listener 结果回调
     * @param bean 二维码信息
     */
    void startLogin(final AuthListener listener, final QRCode bean);

}
