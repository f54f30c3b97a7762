package net.belrerix.pki.keyx.fragments;

/**
 * Implemented by the host context. DeviceFragment uses it only when its context implements it.
 * The hosts (MainActivity, PinManageActivity, WebViewActivity) each override the calls of the
 * screens they host; a call the host does not handle does nothing.
 */
public interface BackupCallback {

    default void showTitledMessage(String title, String message) {}
    default void setProgressVisible(boolean isShow) {}
    default void showErrorDialog(String title, String message) {}
    default void onDeviceConnected() {}
    default void onDeviceDisconnected() {}
    default void showToast(String message) {}
    default void onDeviceSelected(String address) {}
    default boolean isBluetoothEnabled() { return false; }
    default void showStatus(String status) {}

    // MainActivity: HomeFragment, DeviceFragment, SettingFragment, QrcodeParser, CertListAdapter
    default void requestRefresh() {}
    default void openHomeTab() {}
    default void startCheckUpdate(boolean silently) {}
    default void onQrCodeScanned(String value) {}
    default boolean isSecureMode() { return false; }
    default void onSealSelected(String label) {}

    // password backup: CertListAdapter (MainActivity), PinFragment (PinManageActivity), WebViewFragment (WebViewActivity)
    default void backupPassword(String label, String password) {}
    default boolean isBackupAvailable() { return false; }
    default void recoverPassword(String label) {}
    default void deleteBackup(String label) {}
    default void onRestorePassword(String label, String pwd) {}
    default void onSwitchChanged(boolean isBackup) {}
    default void onLabelChanged(String label) {}
    default void onReset() {}
    default void onClose() {}
}
