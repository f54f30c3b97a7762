/*
 * Robolectric tests that drive MainActivity through each of its tabs. They cover an update check
 * against a local signed update server, the tools and settings tabs with the float ball service,
 * PFX import and device-file export through the file chooser, a PIN change with backup from the
 * home list, connecting and renaming a found Bluetooth key, and PIN backup, restore and delete in
 * PinManageActivity. Each test starts the screen with AppSupport.launch and then polls with until
 * for a toast, dialog or started activity, because the screens finish their work later than the
 * click that starts it. Static state is shared across tests: the shared file roots, the BLE device
 * list, the native stub and the soft tokens, so all of them are reset around every test.
 */
package net.belrerix.pki.keyx.activitys;

import static net.belrerix.testsupport.AppSupport.click;
import static net.belrerix.testsupport.AppSupport.dialog;
import static net.belrerix.testsupport.AppSupport.find;
import static net.belrerix.testsupport.AppSupport.launch;
import static net.belrerix.testsupport.AppSupport.next;
import static net.belrerix.testsupport.AppSupport.text;
import static net.belrerix.testsupport.AppSupport.type;
import static net.belrerix.testsupport.AppSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.DeviceManager2;
import net.belrerix.pki.crypto.android.ble.BleDeviceManager;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.adapter.FileListAdapter;
import net.belrerix.pki.keyx.database.PairingStore;
import net.belrerix.pki.keyx.dialog.PasswordDialog;
import net.belrerix.pki.keyx.dialog.PinDialog;
import net.belrerix.pki.keyx.error.FileUtils;
import net.belrerix.pki.keyx.error.FloatBallService;
import net.belrerix.pki.keyx.file.chooser.FileChooserDialog;
import net.belrerix.pki.keyx.prefs.SettingStore;
import net.belrerix.stubs.natives.NativeState;
import net.belrerix.stubs.server.LocalUpdateServer;
import net.belrerix.stubs.token.SoftTokens;
import net.belrerix.testsupport.AppSupport;
import net.belrerix.testsupport.PinBackupSupport;
import net.belrerix.testsupport.TestPki;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, used for the "setting" preferences, for the shadows of started
     * and stopped services, and for string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetSharedFileRoots() throws Exception {
        // Runs before the test as well as after it, so no root cached from another test's storage
        // directory is left for the file chooser or the share.
        AppSupport.forgetSharedFileRoots();
    }

    @After
    public void reset() throws Exception {
        AppSupport.forgetSharedFileRoots();
        // The BLE manager is a singleton, so a key found in one test would otherwise still be
        // listed in the next.
        BleDeviceManager.getInstance().clearDevices();
        NativeState.reset();
        SoftTokens.reset();
    }

    @Test
    public void theUpdateCheckOffersASignedUpdateInstallsItsApkAndRefusesATamperedReply() throws Exception {
        // The test runs the update check twice against the same server. The first reply is
        // tampered and must be refused, without the check being recorded. The second reply is
        // genuine and leads through the offer to the install intent for the downloaded package.
        KeyPair kp = TestPki.keys("RSA");
        X509Certificate signer = TestPki.cert("CN=Update Signer", kp, TestPki.SIGN_USAGE, "SHA256withRSA");
        byte[] apk = "the new version's package".getBytes("UTF-8");
        try (LocalUpdateServer server = new LocalUpdateServer(signer, kp.getPrivate(), "1.2.0", apk)) {
            // Committed synchronously before launch, so the activity reads the local server's URL
            // rather than any default.
            app.getSharedPreferences("setting", 0).edit().putString("update_url", server.url()).commit();
            MainActivity main = launch();
            // The shadow package manager now reports that this app may request package installs.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            click(main.findViewById(R.id.rl_set_tab));

            server.tamper = true;
            // With tamper set, the only outcome accepted is the network-error toast, and the last
            // update time must stay 0.
            click(main.findViewById(R.id.rl_check_update));
            until(() -> "网络错误，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, new SettingStore(app).getLastUpdateTime());

            server.tamper = false;
            click(main.findViewById(R.id.rl_check_update));
            // ProgressDialog is itself an AlertDialog, so the second condition skips the spinner
            // shown while the check runs.
            until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            // The offer's message names version 1.2.0, and that same version is stored as the last
            // online version.
            assertTrue(shadowOf(offer).getMessage().toString().contains("1.2.0\nVersion 1.2.0"));
            assertEquals("1.2.0", new SettingStore(app).getLastOnlineVersion());

            click(offer.getButton(AlertDialog.BUTTON_POSITIVE));
            // The download runs after the click, so the test waits until an activity start has
            // been queued.
            until(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent install = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            // The install URI's authority is the application's package name, and its path ends
            // with the name of the downloaded file.
            assertEquals("net.belrerix.pki.crypto.service", install.getData().getAuthority());
            File[] downloaded = new File(Environment.getExternalStorageDirectory(), "Download").listFiles();
            // Exactly one file may appear in Download, and its bytes must equal those the server
            // served.
            assertEquals(1, downloaded.length);
            assertTrue(install.getData().getPath().endsWith(downloaded[0].getName()));
            assertArrayEquals(apk, Files.readAllBytes(downloaded[0].toPath()));
        }
    }

    @Test
    public void toolsTheFloatBallAndTheAgreementAndAboutPages() {
        MainActivity main = launch();
        // Launching starts FloatBallService at once, so the float ball is on before the switch is
        // touched.
        assertEquals(FloatBallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        click(main.findViewById(R.id.rl_tools_tab));
        // The tools list has 6 entries. The PIN management test opens the one at position 5.
        assertEquals(6, ((RecyclerView) main.findViewById(R.id.rv_tools)).getAdapter().getItemCount());

        click(main.findViewById(R.id.rl_set_tab));
        ToggleButton ball = main.findViewById(R.id.tgb_float_ball);
        // The toggle starts on, so one click turns the setting off and stops the service that
        // launch started.
        click(ball);
        assertFalse(new SettingStore(app).isEnableFloatBall());
        assertEquals(FloatBallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        click(main.findViewById(R.id.rl_privacy_agreement));
        // next returns the activity of that class started from main. A screen that is not
        // finishing stayed open.
        assertFalse(next(main, AgreementActivity.class).isFinishing());
        click(main.findViewById(R.id.rl_about_belrerix));
        assertFalse(next(main, AboutActivity.class).isFinishing());
    }

    @Test
    public void settingImportsAPfxIntoTheFileDeviceThatHomeListsAndExportsTheDeviceFile() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        KeyPair kp = TestPki.keys("RSA");
        X509Certificate cert = TestPki.cert("CN=Pfx User", kp, TestPki.SIGN_USAGE, "SHA256withRSA");
        // The PFX is placed at the root of external storage, where the file chooser lists it. The
        // storage permissions are granted so the chooser may read it.
        Files.write(new File(sd, "user.pfx").toPath(), TestPki.pfx("user", kp.getPrivate(), cert, "pfx-pass"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = launch();
        click(main.findViewById(R.id.rl_set_tab));

        click(main.findViewById(R.id.bt_setting_upper_frag_import_soft_device));
        ListView files = dialog(FileChooserDialog.class).findViewById(R.id.listview_dialog_file);
        // The chooser row is clicked by the index of user.pfx in the adapter's items.
        files.performItemClick(null, ((FileListAdapter) files.getAdapter()).getItems().indexOf(new File(sd, "user.pfx")), 0);
        // The first PasswordDialog takes the PFX password. The wait that follows holds until a
        // different PasswordDialog is shown, which takes 12345678, the same value the PIN tests
        // use as the device's current PIN.
        PasswordDialog pfxPrompt = type(PasswordDialog.class, R.id.input_dialog_password, "pfx-pass", R.id.input_dialog_ok);
        until(() -> ShadowDialog.getLatestDialog() != pfxPrompt && ShadowDialog.getLatestDialog() instanceof PasswordDialog);
        type(PasswordDialog.class, R.id.input_dialog_password, "12345678", R.id.input_dialog_ok);
        until(() -> app.getString(R.string.setting_import_success).equals(ShadowToast.getTextOfLatestToast()));

        click(main.findViewById(R.id.rl_home_tab));
        ListView devices = main.findViewById(R.id.device_cert_list_view);
        // The card is built from the adapter for the row whose id starts with 52#. Its full text
        // is the assertion message, so a failure shows what the card held.
        View card = devices.getAdapter().getView(row(devices, "52#"), null, devices);
        assertTrue(text(card), text(card).contains("Pfx User"));
        ((ListView) card.findViewById(R.id.device_cert_list_view_item_certs_items)).performItemClick(null, 0, 0);
        assertTrue(text(next(main, CertInformationActivity.class).getWindow().getDecorView()).contains("Pfx User"));

        click(main.findViewById(R.id.rl_set_tab));
        click(main.findViewById(R.id.bt_setting_upper_frag_export_soft_device));
        // OK is pressed without choosing a folder. The copy is then expected at the root of
        // external storage, under the device file's own name.
        click(dialog(FileChooserDialog.class).findViewById(R.id.button_dialog_file_ok));
        File deviceFile = new File(BelrerixApplication.getInstance().getCryptoService().getDeviceManager().getSoftDeviceFileName());
        assertArrayEquals(Files.readAllBytes(deviceFile.toPath()), Files.readAllBytes(new File(sd, deviceFile.getName()).toPath()));
        assertEquals(app.getString(R.string.setting_export_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeRefusesAPinChangeWithAWrongOldPinThenChangesItAndBacksTheNewOneUp() throws Exception {
        PinBackupSupport.secureDevice();
        MainActivity main = launch();
        DeviceManager2 manager = BelrerixApplication.getInstance().getCryptoService().getDeviceManager();
        // The soft device file is created before the refresh, so the list gains the 52# device.
        FileUtils.createDeviceFile(manager.getSoftDeviceFileName());
        click(main.findViewById(R.id.btn_refresh));
        ListView devices = main.findViewById(R.id.device_cert_list_view);
        until(() -> text(devices).contains("序列号:52#"));
        // The device is kept so that after the change the new PIN can be checked on it directly.
        Device2 device = (Device2) devices.getAdapter().getItem(row(devices, "52#"));
        click(devices.getAdapter().getView(row(devices, "52#"), null, devices).findViewById(R.id.btn_device_modify_pwd));
        PinDialog pin = dialog(PinDialog.class);

        fill(pin, "00000000", "13572468");
        // The same PinDialog is reused for both attempts, which works only because a refused
        // change leaves it showing.
        click(pin.findViewById(R.id.dialog_password_bt_ok));
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("修改密码失败,原因旧密码不正确！"));
        assertTrue(pin.isShowing());

        fill(pin, "12345678", "13572468");
        // The click goes through PinBackupSupport.run with RESULT_OK, which the backup step of the
        // change needs.
        PinBackupSupport.run(main, () -> pin.findViewById(R.id.dialog_password_bt_ok).performClick(), Activity.RESULT_OK);
        until(() -> "修改密码，备份成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pin.isShowing());
        // The dialog closes only on success, and the device then accepts only the new PIN, as
        // checked here.
        assertTrue(device.verifyPin("13572468"));
    }

    @Test
    public void deviceConnectsAFoundBluetoothKeyAndRenamesIt() throws Exception {
        // The adapter is enabled, and a soft token is bound to the key's address, so connecting to
        // it reaches a token.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        SoftTokens.defaultToken();
        SoftTokens.bind("00:11:22:33:44:55", SoftTokens.create("BLE0000002").serial());
        BluetoothDevice key = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(key).setName("K5-0002");
        MainActivity main = launch();
        click(main.findViewById(R.id.rl_device_tab));
        click(main.findViewById(R.id.btn_device_search));
        // The test sends the broadcast the system sends on discovery, and the list must then hold
        // exactly that one key.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, key));
        ListView keys = main.findViewById(R.id.lv_ble_device);
        until(() -> keys.getAdapter().getCount() == 1);
        keys.performItemClick(null, 0, 0);
        until(() -> app.getString(R.string.device_connected_success).equals(ShadowToast.getTextOfLatestToast()));
        // PairingStore marks the address connected once the success toast is shown.
        assertTrue(new PairingStore(app).isConnected("00:11:22:33:44:55"));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, key)); // as the system does

        // Opening the tab again rebuilds the list as the paired view. That is why the key is at
        // position 1 and not 0.
        click(main.findViewById(R.id.rl_device_tab));
        ListView paired = main.findViewById(R.id.lv_ble_device);
        assertEquals(2, paired.getAdapter().getCount()); // the header, then the connected key
        // The listener is called directly with position 1. The first entry of the menu it opens
        // leads to the rename dialog.
        paired.getOnItemLongClickListener().onItemLongClick(paired, null, 1, 0);
        dialog(android.support.v7.app.AlertDialog.class).getListView().performItemClick(null, 0, 0);
        android.support.v7.app.AlertDialog rename = dialog(android.support.v7.app.AlertDialog.class);
        find(rename.getWindow().getDecorView(), EditText.class).setText("My key");
        click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("My key", new PairingStore(app).getName("00:11:22:33:44:55"));
        // The row shows the system name followed by the stored name in parentheses.
        assertTrue(text(paired), text(paired).contains("设备:K5-0002(My key)"));
    }

    /** The row of the Home list whose device id starts with prefix. */
    private static int row(ListView devices, String prefix) throws Exception {
        int row = 0;
        // The loop has no upper bound, so the precondition is that a device with that prefix is
        // listed.
        while (!((Device2) devices.getAdapter().getItem(row)).getId().startsWith(prefix)) {
            row++;
        }
        return row;
    }

    /**
     * The new PIN goes into both the new field and the repeat field, so the two always match.
     */
    private static void fill(PinDialog pin, String oldPin, String newPin) {
        ((TextView) pin.findViewById(R.id.dialog_password_oldPwd)).setText(oldPin);
        ((TextView) pin.findViewById(R.id.dialog_password_newPwd)).setText(newPin);
        ((TextView) pin.findViewById(R.id.dialog_password_newPwd_2)).setText(newPin);
    }

    @Test
    public void pinManagementBacksUpRestoresAndDeletesADevicePinBehindTheLockScreen() throws Exception {
        PinBackupSupport.secureDevice();
        MainActivity main = launch();
        click(main.findViewById(R.id.rl_tools_tab));
        RecyclerView tools = main.findViewById(R.id.rv_tools);
        // Robolectric does not lay out the RecyclerView by itself, and
        // findViewHolderForAdapterPosition returns null for rows that are not laid out. A 1000 by
        // 2000 layout gives room for all 6 entries.
        tools.measure(0, 0);
        tools.layout(0, 0, 1000, 2000);
        click(tools.findViewHolderForAdapterPosition(5).itemView);
        // The activity is built from the intent that the click on entry 5 started, so it runs with
        // the extras that main supplied.
        ActivityController<PinManageActivity> controller =
                Robolectric.buildActivity(PinManageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PinManageActivity pins = controller.get();

        PinBackupSupport.run(pins, () -> {
            // The backup asks for the device PIN 12345678 after the device is picked.
            pickDevice(pins, R.id.rl_password_backup);
            type(PasswordDialog.class, R.id.input_dialog_password, "12345678", R.id.input_dialog_ok);
        }, Activity.RESULT_OK);
        until(() -> "密码备份成功".equals(ShadowToast.getTextOfLatestToast()));

        // restored: the backed-up PIN is checked, the new one set and backed up in its place
        PinBackupSupport.run(pins, () -> pickDevice(pins, R.id.rl_password_refound), Activity.RESULT_OK);
        // The restore opens this dialog only after the run step. The same new PIN is typed into
        // both fields.
        android.support.v7.app.AlertDialog reset = dialog(android.support.v7.app.AlertDialog.class);
        ((TextView) reset.findViewById(R.id.edt_password)).setText("24681357");
        ((TextView) reset.findViewById(R.id.edt_password_check)).setText("24681357");
        PinBackupSupport.run(pins, () -> reset.findViewById(R.id.btn_ok).performClick(), Activity.RESULT_OK);
        until(() -> "密码备份成功".equals(ShadowToast.getTextOfLatestToast()));
        // pickDevice always picks the first device, so the manager's first device is the one whose
        // PIN must now be 24681357.
        assertTrue(BelrerixApplication.getInstance().getCryptoService().getDeviceManager().getDevices().get(0).verifyPin("24681357"));

        PinBackupSupport.run(pins, () -> pickDevice(pins, R.id.rl_password_backup_delete), Activity.RESULT_OK);
        until(() -> "删除密码备份成功".equals(ShadowToast.getTextOfLatestToast()));
        // After the delete, a restore for the same device stops at the no-backup toast before any
        // lock screen, so no run wrapper is needed.
        pickDevice(pins, R.id.rl_password_refound);
        assertEquals("该设备没有密码备份", ShadowToast.getTextOfLatestToast());
        // The activity's lifecycle is ended within the test, before the static state is reset.
        controller.pause().stop().destroy();
    }

    /** Opens the device list of the PIN screen's row and picks the first device. */
    private static void pickDevice(PinManageActivity pins, int row) {
        click(pins.findViewById(row));
        // The wait ends only when the latest dialog is showing and holds a ListView. The device
        // dialog may appear after the click returns.
        until(() -> ShadowDialog.getLatestDialog().isShowing() && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class) != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
    }
}
