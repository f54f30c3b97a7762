/*
 * Declares connect-by-cookie, status polling, close and refresh, plus a notifier setter.
 */
package net.belrerix.mobilekey;

/**
 * 手机与PC之间的点对点通讯通道
 */
public interface MobileP2PComm {

    void SetUINotifier(MobileUINotifier nfy);

    long ConnectToPC(String cookieStr);

    long GetConnectStatus();

    void CloseConnect();

    void Refresh();
}
