/*
 * Loads the native library and a logger when the class is initialized, and declares three private
 * native key-exchange methods, each taking a hKeyExch handle and returning bytes; no Java code
 * shown here calls them.
 */
package net.belrerix.pki;

public final class SM9Keyexchange {
    private static final org.slf4j.Logger logger;
    static {
        Util.loadNativeLibrary();
        logger = org.slf4j.LoggerFactory.getLogger(SM9Keyexchange.class);
    }

    private native  byte[] SenderPrepare(long hKeyExch, byte[] peerRaid, int length);

    private native byte[] senderKeyExchange(long hKeyExch, int type, byte[]pUserId, byte[] peerRaid, byte[] peerEncryptPubKey, byte[] peerSignPubKey, int klen,int length);

    private native byte[] receiveKeyExchange(long hKeyExch, int type, byte[]pUserId, byte[] peerSPubKey, int klen, int length);

}
