package net.belrerix.pki.keyx.fragments;

/**
 * Implemented by the host context. DeviceFragment uses it only when its context implements it.
 */
public interface BackupCallback {

    void showTitledMessage(String title, String message);
    void setProgressVisible(boolean isShow);
    void showErrorDialog(String title, String message);
    void onDeviceConnected();
    void onDeviceDisconnected();
    void showToast(String message);
    void onDeviceSelected(String address);
    boolean isBluetoothEnabled();
    void showStatus(String status);
}
