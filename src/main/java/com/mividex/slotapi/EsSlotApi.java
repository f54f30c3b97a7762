package com.mividex.slotapi;

/** The slot operations of a key, as the native library offers them. Failures throw EsException. */
public interface EsSlotApi {
    byte[] asymDecrypt(int keyIndex, byte[] data) throws EsException;

    byte[] asymDecryptWithoutIndex(String name, int asymAlgorithm, int keyPairType, byte[] data) throws EsException;

    byte[] asymEncrypt(int keyIndex, byte[] data) throws EsException;

    boolean cancelSignMessage();

    /** False for a wrong PIN. */
    boolean changePin(int pinType, String oldPin, String newPin) throws EsException;

    void doHandshake() throws EsException;

    int getBatteryStatus() throws EsException;

    int[] getKeyPairList(int asymAlgType) throws EsException;

    String getMediaId() throws EsException;

    /** {remaining tries, maximum tries, 1 if the PIN is still the default one} */
    int[] getPinInfo(int pinType) throws EsException;

    void prepare() throws EsException;

    byte[] readCert(int storageType) throws EsException;

    void removeKeypair(int usePin, int keyPairIndex) throws EsException;

    void removeKeypair(int usePin, int alg, int usage) throws EsException;

    void reverseScreen(int mode) throws EsException;

    byte[] signHashValue(int keyIndex, int hashAlgorithm, byte[] hashValue) throws EsException;

    void signMessage(int keyIndex, int hashAlgorithm, String message, String charset, EsSignListener listener);

    byte[] signMessage(int keyIndex, int hashAlgorithm, String message, String charset) throws EsException;

    byte[] signMessage(int keyIndex, int hashAlgorithm, byte[] message) throws EsException;

    /** False for a wrong PIN. */
    boolean verifyPin(int pinType, String pin) throws EsException;
}
