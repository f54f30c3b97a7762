/*
 * Only RecvNotify returns data: the byte array answering the given request.
 */
package net.belrerix.mobilekey;

/**
 * 通讯层的回调：连接、断开，以及收到PC的请求后返回应答
 */
public interface MobileUINotifier {

    void CommConnected(String info);

    void CommDisConnected(int status, String info);

    byte[] RecvNotify(byte[] request);
}
