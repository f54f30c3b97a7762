/*
 * Keeps one Bluetooth LE GATT link to a peripheral in static fields and exchanges framed byte
 * commands with it. initBle stores the context and turns on the adapter. Connect opens the link
 * with a GattCallback and blocks until the callback has found a write characteristic. Transmit and
 * AsynTramit cut a command into 20-byte writes. The callback rebuilds the notified reply into the
 * shared result field, which the callers poll. The volatile fields result, tag and mStatus are
 * written on the Bluetooth callback thread and read by the caller's polling loops.
 */
package com.bradevel.htclib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.bradevel.wzt.utils.Util;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BlueLib {

    /**
     * Set only by initBle. Connect and isSupportBle read it, so initBle must run first.
     */
    private static Context mContext;
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Takes the value -1 while Connect waits and STATE_CONNECTED once the link is up. It becomes
     * -2 after a disconnect and 0 once Connect has confirmed the link and the write
     * characteristic.
     */
    private static volatile int mStatus;
    /**
     * Set to the write characteristic found during service discovery. A null value means nothing
     * can be sent, and Connect and DisConnect both reset it to null.
     */
    private static BluetoothGattCharacteristic mCharacteristic;

    private static BluetoothGatt mGatt;

    private static final String TAG = "BlueLibs";

    /**
     * These are compared with UUID.toString(), which is lowercase, so any replacement given to
     * setUuid must also be lowercase to match.
     */
    private static String OLDWRITEUUID ="0783b03e-8535-b5a0-7140-a304d2495cba";

    private static String OLDREADUUID ="0783b03e-8535-b5a0-7140-a304d2495cb8";

    /**
     * This second UUID pair is always checked alongside the first. Its read UUID is final, and
     * setUuid cannot change it.
     */
    private static String NEWWRITEUUID ="49535343-8841-43f4-a8d4-ecbe34729bb3";

    private static final String NEWREADUUID ="49535343-1e4d-4bd9-ba61-23c647249616";

    /**
     * Holds the complete reassembled reply. It stays null until the last byte arrives and is
     * cleared before every send.
     */
    private static volatile byte[] result;


    /**
     * Counts the reply bytes received so far. A value of 0 marks the next notification as the
     * header packet.
     */
    private static volatile int tag;

    static byte[] all;

    /**
     * Called with state 100 when the link drops.
     */
    public static bleclose discallback;

   /**
    * Returns the constant -1 whatever the link state is.
    */
   public static int getErrorCode(){
       return -1;
   }//蓝牙错误码

    public static void setBleDisCallBack(bleclose callback) {
        discallback = callback;
    }

    /**
     * Replaces only the first UUID pair. The match happens in onServicesDiscovered, so this must
     * be called before Connect to take effect.
     */
    public static void setUuid(String writeUuid,String readUuid) {
        OLDWRITEUUID = writeUuid;
        OLDREADUUID = readUuid;
    }

    /**
     * Enabling the adapter is asynchronous, so the radio may still be off when this returns. The
     * other methods reach the adapter through BluetoothAdapter.getDefaultAdapter() rather than
     * through mBluetoothAdapter.
     */
    @SuppressLint("NewApi")
    public static void initBle(Context context) {

        mContext = context;
        mBluetoothAdapter = ((BluetoothManager) mContext
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.enable();
        }

    }

    /**
     * 异步获取数据
     */
    public static byte[] AsynGetResult() {

        // Polls every 100 ms, up to 30 times (about 3 s), and stops early once a reply is
        // complete. This method does not clear result itself, so it is meant to follow AsynTramit,
        // which does. An interrupt restores the thread flag and ends the wait.
        for (int i = 0; i < 30; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (result != null) {
                break;
            }
        }
        if (result != null) {

            return result;
        } else {
            return null;
        }

    }

    @SuppressLint("NewApi")
    public static int AsynTramit(byte[] b) {

        if (mGatt == null || mCharacteristic == null) {

        } else {
            if (b == null) {

            } else {

                // Reset before the first write so that a notification answering this command is
                // read as a fresh header.
                result = null;
                tag = 0;
                if (b.length > 20) {

                    int count = b.length / 20;
                    int mod = b.length % 20;

                    byte[] a = null;

                    for (int i = 0; i < count; i++) {
                        a = new byte[20];
                        System.arraycopy(b, i * 20, a, 0, 20);
                        mCharacteristic.setValue(a);
                        boolean aflag = mGatt.writeCharacteristic(mCharacteristic);
                        // Android allows only one pending characteristic write, and
                        // writeCharacteristic returns false while one is in flight. The short
                        // pause and the single retry work around that.
                        SystemClock.sleep(10);
                        if (!aflag) {
                            if (!mGatt.writeCharacteristic(mCharacteristic)) {
                                return -1;
                            }
                        }

                    }
                    if (mod == 0) {
                        return 0;
                    }

                    a = new byte[mod];
                    System.arraycopy(b, count * 20, a, 0, mod);
                    mCharacteristic.setValue(a);
                } else {
                    mCharacteristic.setValue(b);
                }
                mGatt.writeCharacteristic(mCharacteristic);
            }

        }
        return 0;
    }

    /**
     * Its methods run on the Bluetooth binder thread. Each Connect creates a new instance, so the
     * all and length fields start fresh per link.
     */
    @SuppressLint("NewApi")
    static class GattCallback extends BluetoothGattCallback {

        byte[] all;
        int length;
        /**
         * Rebuilds a reply that arrives as several notifications. Suppose the header packet has 20
         * bytes with b[1]=0x00 and b[2]=0x2A. Then length is 42+3=45, and the 20-, 20- and 5-byte
         * packets are copied at offsets 0, 20 and 40. When tag reaches 45, the buffer is published
         * to result.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] b = characteristic.getValue();

            L.e("蓝牙返回每包的数据---onCharacteristicChanged=value=" + Util.byteToHexString(b));
            L.e("蓝牙返回每包的数据---====onCharacteristicChanged=value=" + Arrays.toString(b));
            // A reply starts when tag is 0 (reset by Transmit and AsynTramit before sending); only
            // that first notification is read as a header, and it must hold at least three bytes.
            if (tag == 0) {
                // A header shorter than three bytes leaves length at -1. Nothing is then copied,
                // tag becomes positive so later packets are not read as headers, and length==tag
                // never holds. The waiting caller times out.
                length = -1;
            }
            if (tag == 0 && b.length >= 3) {

                // Bytes 1 and 2 form a big-endian unsigned payload length from 0 to 65535. Adding
                // 3 counts the header bytes themselves.
                length = (b[1] &0XFF )* 256 + (b[2] &0XFF);

                length = length + 3;
                all = new byte[length];
                L.e("蓝牙返回指令头=======" + Arrays.toString(b));
                L.e("蓝牙返回的指令长度onCharacteristicChanged=-------value[1]" + "="
                        + b[1] + "value[2]==" + b[2]);
                L.e("蓝牙返回的指令长度onCharacteristicChanged=-------length" + "------="
                        + length);

            }
            try {
                // A packet that would run past the buffer is not copied, but tag still grows by
                // its size. tag then passes length and this reply is never published.
                if (tag + b.length <= length) {

                    System.arraycopy(b, 0, all, tag, b.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the copy throws, the partly filled buffer is published right away, so callers
                // can receive an incomplete reply.
                result = all;
            }

            tag += b.length;
            // A reply completes only when the received byte count equals the header length
            // exactly.
            if (length == tag) {
                result = all;

                L.e("蓝牙返回总的数据onCharacteristicChanged=-------alldata" + "------="
                        + Util.byteToHexString(result) + "----alllength" + "--------" + result.length);

                L.e("onCharacteristicChanged=-------指令接受成功" + "------=");

            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            byte[] b = characteristic.getValue();
            L.e("onCharacteristicRead=value=" + Util.byteToHexString(b));
        }

        /**
         * Only logs the write. Sending is paced by the sleeps in the callers, not by this
         * callback.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            byte[] b = characteristic.getValue();
            L.e("onCharacteristicWrite=value=" + Util.byteToHexString(characteristic.getValue()));

        }

        /**
         * On connect, mStatus becomes STATE_CONNECTED and service discovery starts, which in turn
         * sets mCharacteristic. A disconnect sets -2 and informs discallback, but only after
         * initBle has stored a context.
         */
        @SuppressLint("NewApi")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e(TAG, "---------------" + newState + "address==" + gatt.getDevice().getName());
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mStatus = newState;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mStatus = -2;
                Log.e(TAG, "连接失败");
                if (mContext == null) {
                    return;
                }
                L.e("断开连接--------------");

                if (discallback != null) {
                    discallback.onResult(100, "连接断开");
                }

            }

        }

        /**
         * Matches every characteristic of every service against both UUID pairs. If several write
         * UUIDs are present, the last one found becomes mCharacteristic. For the read
         * characteristics, notification is enabled locally and also on the peripheral:
         * ENABLE_NOTIFICATION_VALUE is written to the standard 0x2902 client characteristic
         * configuration descriptor. The status argument is not checked.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> gattServices = gatt.getServices();
            for (BluetoothGattService gattService : gattServices) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                        .getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    L.e("服务-------------------" + gattCharacteristic.getUuid().toString());
                    if (gattCharacteristic.getUuid().toString()
                            .equals(OLDWRITEUUID)) {
                        gatt.setCharacteristicNotification(gattCharacteristic,
                                true);
                        L.e("发现到写服务-------------------");
                        mCharacteristic = gattCharacteristic;
                    }

                    if (gattCharacteristic.getUuid().toString()
                            .equals(OLDREADUUID)) {

                        boolean ok = gatt.setCharacteristicNotification(
                                gattCharacteristic, true);

                        L.e("发现到读服务-------------------"
                                + ok);
                        BluetoothGattDescriptor cccd = gattCharacteristic.getDescriptor(UUID
                                .fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        if (cccd != null) {
                            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(cccd);
                        }

                    }

                    if (gattCharacteristic.getUuid().toString()
                            .equals(NEWWRITEUUID)) {
                        gatt.setCharacteristicNotification(gattCharacteristic,
                                true);
                        L.e("发现到写服务-------------------");
                        mCharacteristic = gattCharacteristic;
                    }


                    if (gattCharacteristic.getUuid().toString()
                            .equals(NEWREADUUID)) {

                        boolean ok = gatt.setCharacteristicNotification(
                                gattCharacteristic, true);

                        L.e("发现到读服务-------------------"
                                + ok);
                        BluetoothGattDescriptor cccd = gattCharacteristic.getDescriptor(UUID
                                .fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        if (cccd != null) {
                            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(cccd);
                        }

                    }

                }
            }

        }

    }

    /**
     * Blocks the calling thread for up to 70 × 100 ms. It returns 0 when connected with a write
     * characteristic, -3 for a null device and -1 on an exception while waiting. Otherwise it
     * returns whatever mStatus holds at timeout: -1 if no state change arrived, -2 after a
     * disconnect, or 2 if connected with no write characteristic found.
     */
    @SuppressLint("NewApi")
    public static int Connect(String address) {
        L.e("mac===" + address);
        if (mCharacteristic != null) {
            mCharacteristic = null;
        }
        mStatus = -1;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(address);

        if (device == null) {
            return -3;
        }

        // Drops any earlier link so that only one GATT connection, and one GattCallback, is live
        // at a time.
        if (mGatt != null) {
            mGatt.close();
            mGatt.disconnect();
            mGatt = null;
        }
        if (mGatt == null) {
            mGatt = device.connectGatt(mContext, false, new GattCallback());
        }

        mGatt.connect();

        try {
            int time = 70;
            for (int i = 0; i < time; i++) {
                Thread.sleep(100);
                // The loop keeps waiting whenever mCharacteristic is still null. A disconnect (-2)
                // therefore does not end it early, and Connect only returns after the full wait.
                if (mStatus == -1 || mCharacteristic == null) {
                } else {
                    break;
                }
            }

        } catch (Exception e) {
            return -1;
        }
        // A connected link with a write characteristic is reported to callers as 0; any other
        // state is returned as it stands.
        if (mStatus == BluetoothProfile.STATE_CONNECTED && mCharacteristic != null) {
            mStatus = 0;
            SystemClock.sleep(500);
        }

        return mStatus;
    }

    public static int Connect1(String address) {
        return 0;
    }

    /**
     * Clears both static handles, so Transmit and AsynTramit return at once until the next
     * Connect. It returns -1 only if an exception is thrown.
     */
    @SuppressLint("NewApi")
    public static int DisConnect() {
        try {
            if (mCharacteristic != null) {
                mCharacteristic = null;
            }

            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }

    }

    /**
     * Scans no devices; it reads only bonded ones. It keeps names starting with "HT" in any letter
     * case and joins their addresses with ';', as in "A;B". It returns "" when none match.
     */
    public static String List() {
        String address = "";
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter()
                .getBondedDevices()) {
            String name = device.getName();
            // 只保留名称以 HT 开头的设备
            if (name == null || !name.regionMatches(true, 0, "HT", 0, 2)) {
                continue;
            }
            if (!address.equals("")) {
                address += ";";
            }
            address += device.getAddress();
        }

        return address;
    }

    /**
     * 同步发送数据，b 为要发送的数据，返回接收到的数据
     */
    @SuppressLint("NewApi")
    public static byte[] Transmit(byte[] b) {
        // Sends a command and blocks until its reply arrives or about 4 s pass. It returns null on
        // timeout, on a second failed chunk write, or when there is no link or input.
        L.e("发送指令长度===" + ((b[1] &0XFF )* 256 + (b[2] &0XFF)) + "---cmd--" + b.length);

        L.e(Arrays.toString(b));
        L.e("Transmit==" + Util.byteToHexString(b));
        if (mGatt == null || mCharacteristic == null) {

        } else {
            if (b == null) {

            } else {
                // Cleared before writing, so the reply to this command is read from its header
                // onward.
                result = null;
                tag = 0;
                if (b.length > 20) {

                    int count = b.length / 20;
                    int mod = b.length % 20;

                    byte[] a = null;

                    // Each full chunk gets one retry after 50 ms, and a second failure aborts with
                    // null. Chunks are 20 ms apart. The result of the final partial chunk's write
                    // is only logged.
                    for (int i = 0; i < count; i++) {
                        a = new byte[20];
                        System.arraycopy(b, i * 20, a, 0, 20);
                        mCharacteristic.setValue(a);
                        boolean aflag = mGatt.writeCharacteristic(mCharacteristic);
                        L.e("发送数据======" + aflag + Util.byteToHexString(a));
                        if (!aflag) {

                            SystemClock.sleep(50);
                            aflag = mGatt.writeCharacteristic(mCharacteristic);
                            L.e("重新发送数据======" + aflag + Util.byteToHexString(a));
                            if (!aflag) {
                                return null;
                            }

                        }
                        SystemClock.sleep(20);
                    }
                    if (mod == 0) {

                    } else {

                        a = new byte[mod];
                        System.arraycopy(b, count * 20, a, 0, mod);
                        mCharacteristic.setValue(a);
                        boolean isFalg = mGatt.writeCharacteristic(mCharacteristic);
                        L.e("发送数据最后一包======" + isFalg + Util.byteToHexString(a));
                    }
                } else {
                    mCharacteristic.setValue(b);
                    boolean iFalg = mGatt.writeCharacteristic(mCharacteristic);
                    L.e("发送数据======" + iFalg);
                }

                // Polls up to 40 times at 100 ms intervals. An interrupt restores the flag and
                // stops waiting.
                for (int i = 0; i < 40; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (result != null) {

                        break;
                    }

                }

                if ("0000058050000000".equals(Util.byteToHexString(b))) {

                }

                if (result != null) {
                    return result;
                } else {
                    return null;
                }

            }
        }

        return null;

    }

    /**
     * 用给定的 PIN 与设备配对，并等待绑定完成
     */
    public static boolean pair(BluetoothDevice btDevice, String strPsw)
            throws Exception {
        // This local variable shadows the static reply field of the same name.
        boolean result = false;

        // A device that is already bonded returns true at once.
        if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            ClsUtils.setPin(btDevice.getClass(), btDevice, strPsw);

            result = ClsUtils.createBond(btDevice.getClass(), btDevice);
            if (!result) {
                // Thrown when the createBond call reports failure, not just returned as false.
                throw new Exception("createBond Fail");
            }
            int timeCount = 0;
            // Checks the bond state every 100 ms, up to 50 times (about 5 s). timeCount reaches 50
            // only when the loop runs out without bonding, and then the method returns false.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {// 绑定成功

                    result = true;
                    break;
                }
                timeCount = i + 1;
            }
            if (timeCount == 50) {
                result = false;
            }

        } else {
            result = true;
        }
        return result;

    }

    /**
     * Reads mContext, so initBle must have been called first.
     */
    public static boolean isSupportBle() {
        return mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }


    /**
     * Called on the Bluetooth callback thread, not the thread that called Connect.
     */
    public interface bleclose {
        /**
         * 断开连接
         */
        public void onResult(int state, String result);
    }


}
