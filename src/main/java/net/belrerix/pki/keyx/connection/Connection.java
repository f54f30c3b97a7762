/*
 * Common status checks shared by kept connections: expiry by idle time, a saved identity, a marker
 * flag and whether the link is live.
 */
package net.belrerix.pki.keyx.connection;

public interface Connection {

    //连接是否过期
    boolean isExpired();

    //是否有保存的标识
    boolean hasKey();

    //是否有连接特征标志
    boolean isFlagged();

    //连接是否连通，连接出错时返回false
    boolean isConnected();

}
