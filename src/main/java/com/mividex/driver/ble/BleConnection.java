/*
 * Drives a single Bluetooth LE GATT connection to a card device. It opens the link, can bond with
 * the device, probes which service layout the device offers, sends data in blocks and collects
 * incoming bytes in a ring buffer for readers. connect prepares per-session state under
 * connectLock and hands off to connectSub, which posts the GATT connect to the main thread.
 * checkConnectState runs on the shared worker thread and decides whether to reconnect or report a
 * disconnect. Most blocking operations issue a GATT request and then poll a flag or counter that
 * other classes set through the static mark and clear helpers; every use of bluetoothGatt rechecks
 * it under lock because closeGatt clears it under that lock.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.mividex.driver.util.BytesUtil;
import com.mividex.driver.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

public class BleConnection
{
  /**
   * Shared by every instance; each constructor overwrites it with the adapter from BleManager.
   */
  static BluetoothAdapter bluetoothAdapter;
  static final String logTag;
  /**
   * Runs on one dedicated HandlerThread started in the static initializer, so tasks posted here,
   * such as CheckConnectStateTask and PairingTask, run one at a time in posting order.
   */
  public static final Handler workHandler;
  /**
   * Incremented before use in connect, so the first session gets connectId 1 and zero stays free
   * to mean no active session.
   */
  private static int connectIdSeed;
  public static final UUID clientConfigUuid;

  /**
   * Armed by disconnectGatt to fire DisconnectTimeoutTask after 2000 ms; clearDisconnectTimer
   * drops the reference.
   */
  Timer dcTimer;
  /**
   * Registered for pairing requests in connect and unregistered by whichever of notifyConnected or
   * notifyDisconnected runs first; the null check in both keeps it from being unregistered twice.
   */
  private BroadcastReceiver pairingReceiver;
  ConnectCallback mConnectCallback;
  DisconnectCallback mDisconnectCallback;

  private final int maxRetries = 5;

  String address = null;
  BluetoothGatt bluetoothGatt = null;

  /**
   * Serializes the session setup in connect against notifyConnected and notifyDisconnected, so
   * neither sees half-reset session fields.
   */
  private final Object connectLock = new Object();

  /**
   * -1 while an attempt is pending (set by the constructor, connect and connectSub), 0 once a
   * disconnect is seen, 2 after notifyConnected; isConnectionLost treats any value but 2 as lost.
   */
  int connectState = -1;

  /**
   * Handler on the main thread; the GATT connect and disconnect runnables are posted here.
   */
  Handler mainLooper = new Handler(Looper.getMainLooper());

  /**
   * Service and characteristic UUIDs matched by the lookups below. Several hold equal values, for
   * example primaryServiceUUID and tertiaryServiceUUID, or secondaryRWUUID, primaryWriteUUID and
   * tertiaryDataUUID, so different lookups can land on the same characteristic.
   */
  UUID primaryServiceUUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
  private UUID primaryNotifyUUID = UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");
  private UUID primaryWriteUUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

  UUID secondaryServiceUUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
  UUID secondaryRWUUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

  private UUID tertiaryServiceUUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
  UUID tertiaryWriteUUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249617");
  UUID tertiaryNotifyUUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB4");
  UUID tertiaryReadUUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
  UUID tertiaryDataUUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
  /**
   * ffc1ServiceUUID and ffc1CharUUID hold the same value, so one UUID names both the service and
   * the characteristic searched for inside it.
   */
  UUID ffc1ServiceUUID = UUID.fromString("0000FFC1-0000-1000-8000-00805f9b34fb");
  UUID ffc4UUID = UUID.fromString("0000FFC4-0000-1000-8000-00805f9b34fb");
  UUID ffc2UUID = UUID.fromString("0000FFC2-0000-1000-8000-00805f9b34fb");
  UUID ffc3UUID = UUID.fromString("0000FFC3-0000-1000-8000-00805f9b34fb");
  UUID ffc1CharUUID = UUID.fromString("0000FFC1-0000-1000-8000-00805f9b34fb");
  /**
   * Read by readManufacturerName and readModelName.
   */
  private UUID mDeviceInfoS = UUID.fromString("180a-0000-1000-8000-00805f9b34fb");
  UUID mManufName = UUID.fromString("2a26-0000-1000-8000-00805f9b34fb");
  UUID mModelName = UUID.fromString("2a28-0000-1000-8000-00805f9b34fb");
  /**
   * longServiceUUID and longCharUUID are equal; the numbered long characteristics mirror the ffc2,
   * ffc3 and ffc4 roles in the lookups.
   */
  UUID longServiceUUID = UUID.fromString("3046FFC1-dac4-457f-afda-f2ad97f48a43");
  UUID longCharUUID = UUID.fromString("3046FFC1-dac4-457f-afda-f2ad97f48a43");
  UUID longCharUUID3 = UUID.fromString("3046FFC3-dac4-457f-afda-f2ad97f48a43");
  UUID longCharUUID2 = UUID.fromString("3046FFC2-dac4-457f-afda-f2ad97f48a43");
  UUID longCharUUID4 = UUID.fromString("3046FFC4-dac4-457f-afda-f2ad97f48a43");

  /**
   * Set by markManufacturerNameRead and markModelNameRead and cleared by the reading method when
   * it takes the value, so each read waits for a fresh response.
   */
  boolean manufNameRead = false;
  boolean modelNameRead = false;
  String manufName = "";
  String modelName = "";

  BleCardChannel cardChannel = null;

  /**
   * Nonzero only while a session is active; notifyConnected and notifyDisconnected return early
   * when it is zero, which keeps a disconnect from being reported twice.
   */
  public int connectId = 0;

  /**
   * True only while sendData is inside sendDataSub.
   */
  boolean isWriting = false;
  /**
   * sendDataSub compares this counter with its value at the start of a send to tell how many
   * blocks the device has acknowledged.
   */
  int notifyCount = 0;
  /**
   * sendConfigData treats any change of this counter after its write as the device's response.
   */
  int configDataCount = 0;
  boolean mbTestHeartPkg = false;
  boolean mbGetData = false;
  boolean mbConnect = false;

  Object mutexNotify = new Object();

  boolean receivedConfigData = false;
  /**
   * Set by checkConnectState or createBond when a dropped link should be retried;
   * checkConnectState starts ReconnectTask only while it is set.
   */
  boolean mbReconnect = false;

  /**
   * Window in ms, counted from connectStart and widened by extraDelay, after which
   * checkConnectState stops reconnecting and reports the disconnect; connect passes 20000.
   */
  int timeout = 0;
  /**
   * Guards against starting a second ReconnectTask while one is running; clearReconnecting resets
   * it.
   */
  boolean bReconnect = false;
  boolean bDiconnecting = false;
  boolean mbEsConfigRead = false;
  boolean gotConfig = false;
  /**
   * Holds the ffc2 configuration bytes; checkKey reads bytes 0 to 2 once gotConfig is set.
   */
  byte[] config = new byte[20];
  boolean ffc1Received = false;
  boolean needRetryDisFfc1 = false;
  /** GATT status of the last failed ffc1 read (133 and 5 are handled apart by PairingTask). */
  int ffc1ReadStatus = 0;
  int notifyCount2 = 0;
  boolean needKeyAuth = false;
  boolean authKey = false;
  boolean descriptorWritten = false;
  boolean bInit = false;
  /**
   * 0 until checkKey runs, then 2 when config[2] is 4 and 1 otherwise; returned by
   * getProtocolVersion.
   */
  byte esType = 0;

  /**
   * Runs HeartbeatTask every 5 s once connected. A cancelled Timer takes no new tasks, so connect
   * creates a fresh one per session after notifyDisconnected cancels the old one.
   */
  private Timer connectTimer = new Timer();
  private final int bufferSize = 4096;
  // read and write positions in the ring buffer inBuffer
  private int readPos = 0;
  private int writePos = 0;
  /**
   * The 0xFFF mask in readBuffer and writeBuffer only matches while bufferSize is 4096, so the two
   * must change together.
   */
  private byte[] inBuffer = new byte[bufferSize];

  boolean mbReadRssi = false;
  byte[] recvBuffer = new byte[256];
  int recvLen = 0;
  /**
   * Automatic reconnects in this session; checkConnectState stops at 5, and notifyConnected and
   * notifyDisconnected set it to 10 so no further attempt starts.
   */
  int reconnectCount = 0;
  int connectSuccess = 0;
  /**
   * While true, a drop seen by checkConnectState counts as unexpected and may lead to a reconnect;
   * disconnectGatt, notifyConnected and notifyDisconnected clear it.
   */
  boolean mbAutoDisconnect = true;
  /**
   * Start of the reconnect time window, reset by connect for each session.
   */
  private long connectStart = SystemClock.elapsedRealtime();

  long extraDelay = 0L;
  long connectInterval = 50000L;
  long bondTime = 15000L;
  /**
   * Set once createBond sees bonding begin; while set, checkConnectState schedules no automatic
   * reconnect.
   */
  boolean bBonding = false;

  private boolean hasConnected = false;
  public boolean bExplicitDisconnectAction = false;

  /**
   * Recorded by notifyDisconnected so connect can hold a new attempt until 1000 ms have passed
   * since the last disconnect.
   */
  private boolean hasDisconnected = false;
  private long lastDisconnectTime = 0L;

  int retryLimit = 1;

  /**
   * Guards the bluetoothGatt reference: each GATT call rechecks it inside this lock, and closeGatt
   * nulls it inside the same lock.
   */
  final Object lock = new Object();

  final BluetoothGattCallback gattCallback = new GattEventHandler(this);

  boolean customFlag = false;
  int customLimit = 60;
  int customCount = 0;
  int customIndex = 0;

  Context context;

  static
  {
    logTag = "b";
    // Nothing here quits the worker thread, so workHandler stays usable for the life of the
    // process.
    HandlerThread thread = new HandlerThread(BleConnection.class.getName());
    thread.start();
    workHandler = new Handler(thread.getLooper());
    connectIdSeed = 0;

    // The regex accepts any four-character string, so for "2902" the condition holds and
    // clientConfigUuid is that value in base-UUID form; enableNotification looks up the descriptor
    // by it.
    clientConfigUuid = "2902".matches(".{4}") ?
            UUID.fromString("0000" + "2902" + "-0000-1000-8000-00805f9b34fb") :
            null;
  }

  /**
   * Creates the card channel for this connection and refreshes the shared static adapter from
   * BleManager, so all instances use the adapter fetched by the latest construction.
   */
  public BleConnection(Context context)
  {
    this.context = context;
    this.cardChannel = new BleCardChannel(this.context);
    bluetoothAdapter = BleManager.getInstance(this.context).getBluetoothAdapter();
    this.reconnectCount = 0;
    this.connectState = -1;
  }

  /**
   * Static setters that let other classes in the package flip this connection's flags; the polling
   * loops below wait on these flags.
   */
  static void markManufacturerNameRead(BleConnection connection) {
    connection.manufNameRead = true;
  }

  static void markModelNameRead(BleConnection connection) {
    connection.modelNameRead = true;
  }

  static void markInit(BleConnection connection) {
    connection.bInit = true;
  }

  static void markDescriptorWritten(BleConnection connection) {
    connection.descriptorWritten = true;
  }

  static void markRssiRead(BleConnection connection) {
    connection.mbReadRssi = true;
  }

  static void clearAuthKey(BleConnection connection) {
    connection.authKey = false;
  }

  static void clearNeedKeyAuth(BleConnection connection) {
    connection.needKeyAuth = false;
  }

  /**
   * Calls the device's createBond by reflection, used by createBond before KITKAT; any lookup or
   * invocation failure is logged and reported as false.
   */
  private static boolean createBondReflect(BluetoothDevice device) {
    try {
      Method m = device.getClass().getMethod("createBond");
      if (m != null)
        return (Boolean) m.invoke(device);
    }
    catch (Exception e) {
      LogUtil.e("An exception occurred while creating bond", e.getMessage());
    }
    return false;
  }

  /**
   * Invokes the gatt object's refresh method by reflection under lock and returns its result;
   * false when the gatt is null or the call throws.
   */
  private boolean refreshGatt(BluetoothGatt bluetoothGatt) {
    if (bluetoothGatt == null)
      return false;
    try {
      synchronized (this.lock) {
        if (bluetoothGatt != null) {
          Method m = bluetoothGatt.getClass().getMethod("refresh");
          if (m != null) {
            return (Boolean) m.invoke(bluetoothGatt);
          }
        }
      }
    }
    catch (Exception e) {
      LogUtil.i("An exception occurred while refreshing device", e.getMessage());
    }
    return false;
  }

  static void markConnected(BleConnection connection) {
    connection.mbConnect = true;
  }

  static void clearAutoDisconnect(BleConnection connection) {
    connection.mbAutoDisconnect = false;
  }

  static void markConfigDataReceived(BleConnection connection) {
    connection.receivedConfigData = true;
  }

  static void clearReconnecting(BleConnection connection) {
    connection.bReconnect = false;
  }

  public static long nowMillis() {
    return SystemClock.elapsedRealtime();
  }

  /**
   * Starts an asynchronous read; true only means the request was accepted, and callers poll a flag
   * for the value. The null check repeats inside the lock because closeGatt may clear the gatt
   * between the two checks.
   */
  private boolean readCharacteristic(BluetoothGattCharacteristic characteristic)
  {
    if ((bluetoothAdapter == null) || (this.bluetoothGatt == null)) {
      LogUtil.w(logTag, "BluetoothAdapter not initialized");
      return false;
    }
    synchronized (this.lock) {
      if (bluetoothGatt != null) {
        return this.bluetoothGatt.readCharacteristic(characteristic);
      }
    }
    return false;
  }

  static boolean refreshDeviceCache(BleConnection connection, BluetoothGatt gatt) {
    return connection.refreshGatt(gatt);
  }

  /**
   * Splits data into blocks and writes them to the first matching data characteristic. With the
   * layout reported by detectUuidType, blocks are 20 bytes and each one after the first waits for
   * notifications acknowledging the earlier ones; otherwise blocks are 18 bytes, retried up to
   * three times and paced by a sleep. Returns false if no characteristic matches, len exceeds
   * data.length, or any block fails.
   */
  private boolean sendDataSub(byte[] data, int len)
  {
    int blockLen = 0;
    byte[] buffer = null;
    BluetoothGattCharacteristic character = null;
    boolean result = false;

    List<BluetoothGattService> services = getServices();
    if (services == null) {
      return false;
    }
    // A null array or a len past its end is refused before anything is written; len of zero writes
    // nothing and returns true once a characteristic is found.
    if ((data == null) || (data.length < len)) {
      return false;
    }
    boolean isLongUuid = detectUuidType();

    // Prefers ffc1 or the long characteristic in the ffc1 or long service, then falls back to
    // tertiaryDataUUID in the tertiary service.
    if (isLongUuid) {
      for (BluetoothGattService service : services) {
        if ((!service.getUuid().equals(this.ffc1ServiceUUID)) && (!service.getUuid().equals(this.longServiceUUID)))
        {
          continue;
        }
        for (BluetoothGattCharacteristic candidate : service.getCharacteristics()) {
          if ((!candidate.getUuid().equals(this.ffc1CharUUID)) &&
                  (!candidate.getUuid().equals(this.longCharUUID))) continue;
          character = candidate;
          break;
        }
      }

      if (character == null) {
        for (BluetoothGattService service : services) {
          if (service.getUuid().equals(this.tertiaryServiceUUID)) {
            for (BluetoothGattCharacteristic candidate : service.getCharacteristics()) {
              if (!candidate.getUuid().equals(this.tertiaryDataUUID)) continue;
              character = candidate;
              break;
            }
          }
        }
      }

      isLongUuid = true;
    }
    else {
      // Used only when hasPrimaryService finds the primary service with its notify or write
      // characteristic.
      if (hasPrimaryService()) {
        for (BluetoothGattService service : services) {
          if (service.getUuid().equals(this.primaryServiceUUID)) {
            for (BluetoothGattCharacteristic candidate : service.getCharacteristics()) {
              if (!candidate.getUuid().equals(this.secondaryRWUUID)) continue;
              character = candidate;
              break;
            }
          }
        }
      }

      isLongUuid = false;
    }

    if (character == null)
    {
      return false;
    }

    String seq = BytesUtil.bytesToHexString(data, 0, len);
    LogUtil.i(logTag, "Send " + seq + " @" + SystemClock.elapsedRealtime());
    // Baseline for counting acknowledgement notifications during this send.
    int preCount = this.notifyCount;
    int offset = 0;
    int blockNum = 0;

    // Example: len 45 gives blocks of 20, 20 and 5 when detectUuidType is true, and 18, 18 and 9
    // otherwise.
    while (offset < len) {
      blockLen = len - offset;

      if (isLongUuid) {
        blockLen = blockLen > 20 ? 20 : blockLen;
      } else {
        blockLen = blockLen > 18 ? 18 : blockLen;
      }

      buffer = new byte[blockLen];
      System.arraycopy(data, offset, buffer, 0, blockLen);
      offset += blockLen;
      character.setValue(buffer);
      String msg;
      // The no-response type is chosen only when the characteristic allows it and the settings
      // don't ask for acknowledged writes.
      if ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 && !BleSettings.isWriteWithResponse())
      {
        character.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        msg = "write type no response";
        LogUtil.i(logTag, msg);
      } else {
        character.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        msg = "write type default";
        LogUtil.i(logTag, msg);
      }
      if (!isLongUuid) {
        result = false;
        // Each block gets up to three write attempts 100 ms apart; one rejected block aborts the
        // send, with earlier blocks already written.
        for (int i = 0; i < 3; i++) {
          result = writeCharacteristic(character);
          if (result) {
            break;
          }
          LogUtil.i(logTag, "Send try failed, offset " + offset + " @" + SystemClock.elapsedRealtime());
          try {
            Thread.sleep(100L);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }

        if (!result) {
          LogUtil.i(logTag, "Send failed, offset " + offset + " @" + SystemClock.elapsedRealtime());
          return false;
        }
        // pace the writes according to the block length
        try {
          // Sleeps (blockLen * 2662) >> 10 ms, about 2.6 ms per byte; an 18-byte block gives 47916
          // >> 10 = 46 ms.
          Thread.sleep(blockLen * 2662 >> 10);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      } else {
        blockNum++;
        LogUtil.i(logTag, "Send part%d" + blockNum + " at offset " + (offset - blockLen) + " @" + SystemClock.elapsedRealtime());

        // The first block is retried like the 18-byte path, then the loop waits up to about 500 ms
        // for notifyCount to rise above preCount.
        if (blockNum == 1) {
          for (int i = 0; i < 3; i++) {
            if (writeCharacteristic(character)) {
              result = true;
              break;
            }
            LogUtil.i(logTag, "Send try failed, offset " + (offset - blockLen) + " @" + SystemClock.elapsedRealtime());
            try {
              Thread.sleep(100L);
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }

          if (!result) {
            LogUtil.i(logTag, "Send failed, offset " + (offset - blockLen) + " @" + SystemClock.elapsedRealtime());
            return false;
          }

          // wait for the notification acknowledging the first block
          int i;
          for (i = 500; (i > 0) &&
            (notifyCount - preCount <= 0); i--) {
            try
            {
              Thread.sleep(1L);
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }
          if (i <= 0) {
            LogUtil.i(logTag, "Send failed at part%d " + (offset - blockLen) + " @" + SystemClock.elapsedRealtime());
            return false;
          }
        } else {
          int i;
          // Block n (counting from 1) goes out only after n - 1 notifications since the send
          // started; for the third block, notifyCount - preCount must reach 2 within about 500 ms.
          for (i = 500; (i > 0) &&
            (notifyCount - preCount < blockNum - 1); i--) {
            try
            {
              Thread.sleep(1L);
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }
          if (i <= 0) {
            LogUtil.i(logTag, "Send failed at part%d " + (offset - blockLen) + " @" + SystemClock.elapsedRealtime());
            return false;
          }

          if (isLongUuid) {
            // An optional delay from BleSettings separates the acknowledgement from the next
            // write.
            int delay = BleSettings.getWriteDelay();
            LogUtil.i(logTag, "delay after writer: " + delay);
            if (delay > 0) {
              try {
                Thread.sleep(delay);
              }
              catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }

          // Later blocks get one write attempt with no retry.
          if (!writeCharacteristic(character)) {
            LogUtil.i(logTag, "Send failed, offset " + (offset - blockLen) + " @" + SystemClock.elapsedRealtime());
            return false;
          }
        }
      }
    }

    LogUtil.i(logTag, "SendDataSub return true " + SystemClock.elapsedRealtime());
    return true;
  }

  static void clearDisconnectTimer(BleConnection connection) {
    connection.dcTimer = null;
  }

  /**
   * Queues a write of the characteristic's current value; as with reads, true only means the stack
   * accepted the request.
   */
  private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic)
  {
    if (this.bluetoothGatt == null) {
      LogUtil.i(logTag, "mBluetoothGatt is null, write characteristic failed");
      return false;
    }
    synchronized (this.lock) {
      if(bluetoothGatt != null) {
        return bluetoothGatt.writeCharacteristic(characteristic);
      }
    }
    return false;
  }

  /**
   * Writes the first 10 bytes of data to the ffc2 or long config characteristic, falling back to
   * tertiaryNotifyUUID in the tertiary service, then waits about 500 ms for configDataCount to
   * change. The logged code records the outcome: 1 no services, 2 no characteristic, 3 write
   * rejected, 11 no response, 4 an exception such as data shorter than 10 bytes, 0 success; only 0
   * returns true.
   */
  private boolean sendConfigData(byte[] data) {
    int ret = 2;
    try {
      List<BluetoothGattService> services = getServices();
      BluetoothGattCharacteristic character = null;
      if (services != null) {
        for (BluetoothGattService service : services) {

          if ((!service.getUuid().equals(this.ffc1ServiceUUID)) && (!service.getUuid().equals(this.longServiceUUID)))
          {
            continue;
          }
          for (BluetoothGattCharacteristic candidate : service.getCharacteristics()) {

            if ((!candidate.getUuid().equals(this.ffc2UUID)) &&
                    (!candidate.getUuid().equals(this.longCharUUID2))) continue;
            character = candidate;
            break;
          }

        }

        if (character == null) {
          for (BluetoothGattService service : services) {

            if (service.getUuid().equals(this.tertiaryServiceUUID)) {
              for (BluetoothGattCharacteristic candidate : service.getCharacteristics()) {

                if (!candidate.getUuid().equals(this.tertiaryNotifyUUID)) continue;
                character = candidate;
                break;
              }

            }

          }

        }

        if (character != null) {
          byte[] packet = new byte[10];
          System.arraycopy(data, 0, packet, 0, 10);
          character.setValue(packet);
          character.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
          int count = this.configDataCount;
          if (writeCharacteristic(character)) {
            // 11: no config response within the wait time
            ret = 11;
            // Runs 100 times with i stepping by 5 and a 5 ms sleep each, so the wait is about 500
            // ms.
            for (int i = 0; i < 500; i += 5)
            {
              if (count != this.configDataCount) {
                ret = 0;
                break;
              }
              try {
                Thread.sleep(5L);
              }
              catch (InterruptedException e)
              {
                e.printStackTrace();
              }
            }
          }
          else {
            ret = 3;
          }
        }

      }
      else
        ret = 1;
    }
    catch (Exception e)
    {
      ret = 4;
    }

    LogUtil.i(logTag, "EsServiceSendConfigData: u1Ret = " + ret);
    return ret == 0;
  }

  static void markGotData(BleConnection connection) {
    connection.mbGetData = true;
  }

  /**
   * Runs MainDelayedTask on the main thread after 500 ms.
   */
  static void postDelayedMainTask(BleConnection connection) {
    connection.mainLooper.postDelayed(new MainDelayedTask(connection), 500L);
  }

  static void clearProtocolVersion(BleConnection connection) {
    connection.esType = 0;
  }

  /**
   * Both post to the single worker thread, so a CheckConnectStateTask and a PairingTask never run
   * at the same time.
   */
  static void postWorkerTask(BleConnection connection) {
    workHandler.post(new CheckConnectStateTask(connection));
  }

  static void postWorkerQueuedTask(BleConnection connection) {
    workHandler.post(new PairingTask(connection));
  }

  /**
   * Reads the ffc1 or long characteristic and blocks until a response flag is set. Up to ten read
   * requests are tried, each after a 100 ms sleep; then it waits about 2000 ms for ffc1Received,
   * ending early when needRetryDisFfc1 is set or the device leaves the connected list.
   */
  private boolean readFfc1() {
    List<BluetoothGattService> services = getServices();
    if (services == null)
    {
      return false;
    }
    BluetoothGattCharacteristic character = null;

    for (BluetoothGattService service : services) {
      LogUtil.i(logTag, "read ffc1 UUID " + service.getUuid().toString());

      if ((!service.getUuid().equals(this.ffc1ServiceUUID)) && (!service.getUuid().equals(this.longServiceUUID)))
      {
        continue;
      }
      LogUtil.d(logTag, "service found, finding characteristic");

      for (BluetoothGattCharacteristic candidate : service.getCharacteristics()) {

        if ((!candidate.getUuid().equals(this.ffc1CharUUID)) &&
                (!candidate.getUuid().equals(this.longCharUUID))) continue;
        LogUtil.i(logTag, "found ffc1 characteristic, UUID: " + service.getUuid().toString());
        character = candidate;
        break;
      }

    }

    if (character == null) {
      LogUtil.i(logTag, "characteristic not found");
      return false;
    }

    // Both flags are cleared before the read so a response to an earlier read can't end this wait.
    this.ffc1Received = false;
    this.needRetryDisFfc1 = false;

    if(bluetoothGatt == null) {
      LogUtil.i(logTag, "mBluetoothGatt is null , read ffc1 failed");
      return false;
    }

    boolean ret = false;
    for (int i = 0; i < 10; i++) {
      try {
        Thread.sleep(100L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      ret = readCharacteristic(character);
      if (ret) {
        LogUtil.i(logTag, "read ffc1 characteristic success, try times: " + (i + 1));
        break;
      }
    }

    if (!ret) {
      LogUtil.i(logTag, "readCharacteristic ffc1 failed");
      return false;
    }

    int waited = 0;
    // Returns true only when ffc1Received is set; a set needRetryDisFfc1 ends the wait with false.
    while ((waited < 2000) && (!this.ffc1Received) && (!this.needRetryDisFfc1))
    {
      try {
        Thread.sleep(1L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }

      if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
        return false;
      }
      waited++;
    }
    if (this.ffc1Received) {
      LogUtil.i(logTag, "read ffc1 successs, cost time: " + waited);
      return true;
    }
    LogUtil.i(logTag, "read ffc1 failed, cost time: " + waited);
    return false;
  }

  /**
   * Posts CheckConnectStateTask to the worker thread so disconnect handling runs off the caller's
   * thread.
   */
  final void deferDisconnect()
  {
    workHandler.post(new CheckConnectStateTask(this));
  }

  /**
   * Decides what a lost link means, under this object's monitor. It polls up to 5000 times at 1 ms
   * for the system to stop listing the device; if it stays listed, the disconnect is reported
   * anyway. When it is gone and the disconnect wasn't explicit, it either starts one ReconnectTask
   * thread or, once the retry count or time window runs out, reports the disconnect.
   */
  final synchronized void checkConnectState()
  {
    // A reconnect already in progress owns the outcome; when auto disconnect is off, the count is
    // stepped back by one.
    if (this.bReconnect) {
      LogUtil.i(logTag, "reconnecting");
      if (!this.mbAutoDisconnect) {
        this.reconnectCount -= 1;
      }
      return;
    }

    int count = 0;
    while (count < 5000) {
      if (getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
        try {
          Thread.sleep(1L);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
        count++;
        continue;
      }
      LogUtil.i(logTag, "GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED");
      this.connectState = 0;
      if (!this.bExplicitDisconnectAction) {
        // Up to 5 automatic reconnects per session; at 5 or more, mbReconnect is cleared and the
        // disconnect is reported.
        if (this.reconnectCount < 5) {
          if (this.mbAutoDisconnect && !this.bBonding) {
            this.mbReconnect = true;
            this.reconnectCount++;
            LogUtil.w(logTag, "autodisconnect and reconect!, mReconnectCount: " + this.reconnectCount + ", mConnectSuccessCount: " + this.connectSuccess);
          }
        }
        else {
          this.mbReconnect = false;
        }

        // Example: with timeout 20000 and extraDelay 0, a drop 21 s after connect reports the
        // disconnect even if retries remain.
        if (SystemClock.elapsedRealtime() - this.connectStart >= this.timeout + this.extraDelay) {
          LogUtil.i(logTag, "connect timeout");
          notifyDisconnected();
          return;
        }

        if (this.mbReconnect) {
          if (!this.bReconnect) {
            this.bReconnect = true;
            new Thread(new ReconnectTask(this)).start();
            return;
          }
          LogUtil.i(logTag, "bReconneting");
          return;
        }
        notifyDisconnected();
        return;
      }
      // An explicit disconnect never reconnects.
      LogUtil.i(logTag, "checkConnectState  exit mExplicitDisconnectAction ");
      this.mbReconnect = false;
      break;
    }
    notifyDisconnected();
  }

  /**
   * Ends the session under connectLock: stops the heartbeat timer, unregisters the pairing
   * receiver, starts DisconnectNotifyTask on a new thread if a disconnect callback is set, and
   * closes the gatt. Zeroing connectId and nulling mDisconnectCallback make a second call return
   * at the connectId check.
   */
  private void notifyDisconnected()
  {
    synchronized (this.connectLock) {
      if (this.connectId == 0) {
        LogUtil.i(logTag, "mConnectID == 0");
        return;
      }

      this.hasConnected = false;
      this.connectState = 0;
      this.bDiconnecting = true;
      this.mbAutoDisconnect = false;
      // 10 is above the limit of 5 checked in checkConnectState, so no reconnect follows.
      this.reconnectCount = 10;
      this.connectTimer.cancel();
      this.connectTimer.purge();
      if (this.pairingReceiver != null) {
        this.context.unregisterReceiver(this.pairingReceiver);
        this.pairingReceiver = null;
      }
      LogUtil.i(logTag, "cancel heart test timer");
      if (this.mDisconnectCallback != null) {
        LogUtil.i(logTag, "NotifyOnDisconnected()");
        LogUtil.i(logTag, "[stop]驱动连接");
        new Thread(new DisconnectNotifyTask(this)).start();
      } else {
        LogUtil.i(logTag, "aready NotifyOnDisconnected()");
        LogUtil.i(logTag, "[stop]驱动连接");
        // With no callback left, the card channel handle is reset to 0 here instead.
        this.cardChannel.setHandle(0L);
      }
      this.mDisconnectCallback = null;
      LogUtil.i(logTag, this.connectId + "Disconnected from GATT server.@" + SystemClock.elapsedRealtime());
      this.connectId = 0;
      this.lastDisconnectTime = SystemClock.elapsedRealtime();
      this.hasDisconnected = true;
      closeGatt();
    }
  }

  static void markConfigRead(BleConnection connection) {
    connection.gotConfig = true;
  }

  /**
   * Requests the remote RSSI and polls up to 500 times at 1 ms for markRssiRead; false when the
   * request is refused or no result arrives in time.
   */
  final boolean readRssi()
  {
    if(bluetoothGatt == null) {
      return false;
    }
    this.mbReadRssi = false;
    boolean ret = false;
    synchronized (this.lock) {
      if (bluetoothGatt != null) {
        ret = this.bluetoothGatt.readRemoteRssi();
      }
    }
    if (ret) {
      int count = 0;
      while (count < 500) {
        if (this.mbReadRssi) {
          break;
        }
        try
        {
          Thread.sleep(1L);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
        count++;
      }
      if (count >= 500) {
        return false;
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * True when the primary service offers its notify or write characteristic; sendDataSub needs
   * this before using 18-byte blocks.
   */
  final boolean hasPrimaryService()
  {
    List services = getServices();
    if (services == null)
    {
      return false;
    }
    Iterator serviceIterator = services.iterator();
    while (serviceIterator.hasNext()) {
      BluetoothGattService service = (BluetoothGattService) serviceIterator.next();

      if (service.getUuid().equals(this.primaryServiceUUID)) {
        Iterator characteristicIterator = service.getCharacteristics().iterator();
        while (characteristicIterator.hasNext()) {
          BluetoothGattCharacteristic character = (BluetoothGattCharacteristic) characteristicIterator.next();

          if ((character.getUuid().equals(this.primaryNotifyUUID)) || (character.getUuid().equals(this.primaryWriteUUID)))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Picks the block scheme for sendDataSub: true, meaning 20-byte acknowledged blocks, when ffc4
   * is in the ffc1 service, tertiaryWriteUUID in the tertiary service, or longCharUUID2 in the
   * long service. No services, or none of these, gives false.
   */
  final boolean detectUuidType() {
    List services = getServices();
    if (services == null) {
      return false;
    }
    Iterator characteristicIterator;
    Iterator serviceIterator = services.iterator();
    while (serviceIterator.hasNext()) {
      BluetoothGattService service = (BluetoothGattService) serviceIterator.next();

      if (service.getUuid().equals(this.ffc1ServiceUUID)) {
        characteristicIterator = service.getCharacteristics().iterator();
        while (characteristicIterator.hasNext()) {
          BluetoothGattCharacteristic character = (BluetoothGattCharacteristic) characteristicIterator.next();

          if (character.getUuid().equals(this.ffc4UUID))
          {
            return true;
          }
        }

      }

    }

    serviceIterator = services.iterator();
    while (serviceIterator.hasNext()) {
      BluetoothGattService service = (BluetoothGattService) serviceIterator.next();

      if (service.getUuid().equals(this.tertiaryServiceUUID)) {
        characteristicIterator = service.getCharacteristics().iterator();
        while (characteristicIterator.hasNext()) {
          BluetoothGattCharacteristic character = (BluetoothGattCharacteristic) characteristicIterator.next();

          if (character.getUuid().equals(this.tertiaryWriteUUID))
          {
            return true;
          }
        }
      }

    }

    serviceIterator = services.iterator();
    while (serviceIterator.hasNext()) {
      BluetoothGattService service = (BluetoothGattService) serviceIterator.next();

      if (service.getUuid().equals(this.longServiceUUID)) {
        characteristicIterator = service.getCharacteristics().iterator();
        while (characteristicIterator.hasNext()) {
          BluetoothGattCharacteristic character = (BluetoothGattCharacteristic) characteristicIterator.next();

          if (character.getUuid().equals(this.longCharUUID2)) {
            LogUtil.i(logTag, "is long uuid");
            return true;
          }
        }
      }

    }

    return false;
  }

  /**
   * Enables notifications on ffc3 or longCharUUID3, or else on tertiaryReadUUID, and waits up to 1
   * s (100 sleeps of 10 ms) per characteristic for markDescriptorWritten. Returns true on the
   * first confirmed descriptor write, and false if none is confirmed or none is found.
   */
  final boolean disablePack()
  {
    List services = getServices();
    if (services == null) {
      return false;
    }
    // Cleared before enabling so only a confirmation of this request counts.
    this.descriptorWritten = false;
    Iterator serviceIterator = services.iterator();
    while (serviceIterator.hasNext()) {
      BluetoothGattService service = (BluetoothGattService) serviceIterator.next();

      if ((!service.getUuid().equals(this.ffc1ServiceUUID)) && (!service.getUuid().equals(this.longServiceUUID)))
      {
        continue;
      }
      Iterator characteristicIterator = service.getCharacteristics().iterator();
      while (characteristicIterator.hasNext()) {
        BluetoothGattCharacteristic character = (BluetoothGattCharacteristic) characteristicIterator.next();

        if ((!character.getUuid().equals(this.ffc3UUID)) && (!character.getUuid().equals(this.longCharUUID3)))
        {
          continue;
        }
        enableNotification(character);
        int count = 100;
        while (count > 0) {
          if (this.descriptorWritten) {
            return true;
          }
          try {
            Thread.sleep(10L);
          } catch (InterruptedException e) {
            LogUtil.e(logTag, "", e);
          }
          count--;
        }
      }

    }

    // The tertiary service is tried only after the ffc1 and long services yield no confirmed
    // write.
    serviceIterator = services.iterator();
    while (serviceIterator.hasNext()) {
      BluetoothGattService service = (BluetoothGattService) serviceIterator.next();

      if (service.getUuid().equals(this.tertiaryServiceUUID)) {
        Iterator characteristicIterator = service.getCharacteristics().iterator();
        while (characteristicIterator.hasNext()) {
          BluetoothGattCharacteristic character = (BluetoothGattCharacteristic) characteristicIterator.next();

          if (!character.getUuid().equals(this.tertiaryReadUUID))
          {
            continue;
          }
          enableNotification(character);
          int count = 100;
          while (count > 0) {
            if (this.descriptorWritten) {
              return true;
            }
            try {
              Thread.sleep(10L);
            } catch (InterruptedException e) {
              LogUtil.e(logTag, "", e);
            }
            count--;
          }
        }

      }

    }

    return false;
  }

  /**
   * Builds a 10-byte config packet from BleSettings and sends it through sendConfigData, then
   * sleeps 500 ms on success before returning.
   */
  final boolean updateConnectionParam()
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Byte 0 is 6; bytes 1 to 8 carry minimum interval, maximum interval, latency and timeout,
    // byte 9 the update option.
    stream.write(6);
    int min = BleSettings.getMinInterval();
    int max = BleSettings.getMaxInterval();
    int lat = BleSettings.getLatency();
    int to = BleSettings.getTimeout();
    int sup = BleSettings.getUpdateOption();
    // little-endian 16-bit values followed by a single option byte
    stream.write(min & 0xFF);
    stream.write(min >>> 8 & 0xFF);
    stream.write(max & 0xFF);
    stream.write(max >>> 8 & 0xFF);
    stream.write(lat & 0xFF);
    stream.write(lat >>> 8 & 0xFF);
    stream.write(to & 0xFF);
    stream.write(to >>> 8 & 0xFF);
    stream.write(sup & 0xFF);
    // The packet is always 10 bytes, exactly what sendConfigData copies; for example a minimum
    // interval of 0x0190 appears as 0x90 then 0x01 in bytes 1 and 2.
    byte[] data = stream.toByteArray();

    LogUtil.i(logTag, "EsServiceUpdateConnectionParamWithoutRsp()");
    boolean ret = false;
    try {
      ret = sendConfigData(data);
    } catch (Exception ignored) {
    }
    if (ret) {
      try {
        Thread.sleep(500L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  /**
   * Reads the ffc2 or long config characteristic, polls up to 100 times at 10 ms for gotConfig,
   * and also requires mbEsConfigRead. From the three config bytes it sets esType, needKeyAuth and
   * authKey, then returns true.
   */
  final boolean checkKey() {
    List services = getServices();
    if (services == null) {
      return false;
    }
    BluetoothGattCharacteristic character = null;
    Iterator serviceIterator = services.iterator();
    while (serviceIterator.hasNext()) {
      BluetoothGattService service = (BluetoothGattService) serviceIterator.next();

      if ((!service.getUuid().equals(this.ffc1ServiceUUID)) && (!service.getUuid().equals(this.longServiceUUID)))
      {
        continue;
      }
      Iterator characteristicIterator = service.getCharacteristics().iterator();
      while (characteristicIterator.hasNext()) {
        BluetoothGattCharacteristic candidate = (BluetoothGattCharacteristic) characteristicIterator.next();

        if ((!candidate.getUuid().equals(this.ffc2UUID)) && (!candidate.getUuid().equals(this.longCharUUID2)))
        {
          continue;
        }
        character = candidate;
        break;
      }
    }
    if (character == null) {
      return false;
    }

    long lastTs = SystemClock.elapsedRealtime();
    this.mbEsConfigRead = false;
    this.gotConfig = false;
    if (readCharacteristic(character)) {
      int count = 0;
      while (count < 100) {
        try {
          Thread.sleep(10L);
        } catch (InterruptedException e) {
          LogUtil.e(logTag, "", e);
        }
        if (this.gotConfig) {
          LogUtil.i(logTag, "read ffc2 cost time: " + (SystemClock.elapsedRealtime() - lastTs) + ", mbEsConfigRead: " + this.mbEsConfigRead + ", " + String.format("%02x%02x%02x", new Object[] { Byte.valueOf(this.config[0]), Byte.valueOf(this.config[1]), Byte.valueOf(this.config[2]) }));
          break;
        }
        count++;
      }
      if ((!this.gotConfig) || (!this.mbEsConfigRead))
      {
        return false;
      }
      if (this.config[2] == 4)
        this.esType = 2;
      else {
        this.esType = 1;
      }
      // config is a signed byte array, so values 0x80 to 0xFF compare as negative and don't exceed
      // 3; config[1] = 5 sets needKeyAuth, 0x90 doesn't.
      if (this.config[1] > 3)
        this.needKeyAuth = true;
      else {
        this.needKeyAuth = false;
      }

      if (this.config[0] == 1)
        this.authKey = true;
      else {
        this.authKey = false;
      }
      return true;
    }
    return false;
  }

  /**
   * Copies up to buffer.length unread bytes into buffer and returns how many. Example: writePos
   * 5000 and readPos 4990 with a 4-byte buffer copy ring slots 894 to 897 and advance readPos to
   * 4994.
   */
  public final int readBuffer(byte[] buffer)
  {
    int count;
    int start;
    // The position update and the copy are both done under the lock.
    synchronized (this.inBuffer) {
      count = this.writePos - this.readPos;
      if (count > buffer.length) {
        count = buffer.length;
      }
      start = this.readPos;
      this.readPos += count;
    for (int i = 0; i < count; ++i) {
      buffer[i] = this.inBuffer[(start + i) & 0xFFF];
    }
    }
    return count;
  }

  public final String getAddress()
  {
    return this.address;
  }

  /**
   * Turns on local notification delivery, then writes the enable value to the characteristic's
   * client config descriptor; that write completes asynchronously, and disablePack waits for its
   * confirmation.
   */
  public final void enableNotification(BluetoothGattCharacteristic characteristic)
  {
    if ((bluetoothAdapter == null) || (this.bluetoothGatt == null)) {
      LogUtil.w(logTag, "BluetoothAdapter not initialized");
      return;
    }
    synchronized (this.lock) {
      if (this.bluetoothGatt != null) {
        this.bluetoothGatt.setCharacteristicNotification(characteristic, true);
      }
    }

    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    synchronized (this.lock) {
      if (this.bluetoothGatt != null) {
        boolean ret = this.bluetoothGatt.writeDescriptor(descriptor);
        LogUtil.i(logTag, "writing enable descriptor:" + ret);
      }
    }
  }

  /**
   * Starts bonding, then blocks until bonding begins (up to about 3 s) and completes (up to
   * timeout ms in 10 ms steps). Once bonded it reads the config and ffc1, and on ffc1 success
   * updates connection parameters and reports connected. Failure paths disconnect the gatt, except
   * a link drop during the wait, which returns false at once.
   */
  public final boolean createBond(long timeout)
  {
    boolean ret = false;
    LogUtil.i(logTag, "call create bond");
    BluetoothDevice device = null;
    // Without a live gatt the device comes from the adapter by address.
    if (this.bluetoothGatt == null)
      device = bluetoothAdapter.getRemoteDevice(this.address);
    else
      device = this.bluetoothGatt.getDevice();
    // KITKAT is API 19; earlier releases reach createBond by reflection.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ret = device.createBond();
    else {
      ret = createBondReflect(device);
    }
    if (!ret) {
      LogUtil.i(logTag, "createbond failed");
      return false;
    }

    int count = 0;
    while (count < 3000) {
      if ((this.bBonding) || (BleManager.getInstance(this.context).isBonding(this.address)))
      {
        this.bBonding = true;
        break;
      }
      try {
        Thread.sleep(1L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      count++;
    }

    if (!this.bBonding) {
      LogUtil.i(logTag, "can not trigger bonding, disconnect");
      disconnectGatt();
      return false;
    }

    LogUtil.i(logTag, "等待key回复配对结果");
    count = 0;
    // Example: timeout 15000 allows 1500 rounds of 10 ms, about 15 s plus the time spent in each
    // bond check.
    while (count < timeout / 10L) {
      if (BleManager.getInstance(this.context).isBonded(this.address)) {
        LogUtil.i(logTag, "配对完成");
        this.needKeyAuth = false;
        // A reconnect is requested when checkKey succeeds and leaves needKeyAuth false.
        if ((checkKey()) && (!this.needKeyAuth)) {
          LogUtil.i(logTag, "check key failed, reconnect");
          this.reconnectCount += 1;
          this.mbReconnect = true;
          disconnectGatt();
          return false;
        }

        if (readFfc1()) {
          updateConnectionParam();
          notifyConnected();
          return true;
        }

        LogUtil.i(logTag, "read ffc1 failed, reconnect");
        refreshGatt(this.bluetoothGatt);
        this.reconnectCount += 1;
        this.mbReconnect = true;
        disconnectGatt();
        return false;
      }
      try
      {
        Thread.sleep(10L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
        LogUtil.i(logTag, "连接断开, 配对中断");
        return false;
      }
      count++;
    }

    LogUtil.i(logTag, "配对超时，断开");
    disconnectGatt();
    return false;
  }

  /**
   * Calls the device's removeBond by reflection, then polls up to 300 times at 10 ms, about 3 s,
   * for BleManager to report no bond.
   */
  public final boolean removeBond(String address)
  {
    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
    boolean removed;
    try
    {
      Method m = device.getClass().getMethod("removeBond");
      if (m != null) {
        removed = (Boolean) m.invoke(device);
      } else {
        removed = false;
      }
    }
    catch (Exception e)
    {
      LogUtil.i("An exception occurred while removing bond", e.getMessage());
      removed = false;
    }
    if (!removed) {
      return false;
    }

    for (int count = 0; count < 300; ++count) {
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      if (BleManager.getInstance(this.context).isBondNone(address)) {
        LogUtil.i(logTag, "remove bonded success");
        return true;
      }
    }
    LogUtil.i(logTag, "remove bonded failed");
    return false;
  }

  /**
   * Resets per-attempt flags, starts LinkTimeoutRunnable on its own thread and posts
   * GattConnectRunnable to the main thread. It always returns true, so the outcome reaches callers
   * only through the callbacks; an explicit disconnect skips all of this and still returns true.
   */
  public final boolean connectSub(String address, int timeout)
  {
    if (this.bExplicitDisconnectAction) {
      LogUtil.i(logTag, "connectsub cancel : mExplicitDisconnectAction ");
      return true;
    }

    this.timeout = timeout;

    this.mbReconnect = false;
    this.mbAutoDisconnect = true;
    // Discards bytes left from an earlier link.
    resetReadBuffer();
    this.mbGetData = false;
    this.mbConnect = false;
    this.bBonding = false;
    this.authKey = false;
    this.needKeyAuth = false;
    this.connectState = -1;
    new Thread(new LinkTimeoutRunnable(this)).start();

    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

    this.mainLooper.post(new GattConnectRunnable(this, device));

    return true;
  }

  /**
   * Starts a session: waits out the 1 s gap after a previous disconnect and up to 3 s for the
   * system to drop an existing link, resets session state with a new connectId under connectLock,
   * starts ConnectTimeoutRunnable, registers the pairing receiver and calls connectSub with a
   * 20000 ms timeout. Returns false only when the adapter or address is missing.
   */
  public final boolean connect(String address, ConnectCallback connectCallback, DisconnectCallback disconnectCallback)
  {
    if ((bluetoothAdapter == null) || (address == null) || (this.gattCallback == null)) {
      LogUtil.w(logTag, "BluetoothAdapter not initialized or unspecified address.");
      return false;
    }

    LogUtil.e(logTag, "connect entry point>>");

    if (this.hasDisconnected) {
      long delay = SystemClock.elapsedRealtime() - this.lastDisconnectTime;
      // Example: a disconnect 300 ms ago sleeps 700 ms.
      if ((delay >= 0L) && (delay < 1000L)) {
        LogUtil.e(logTag, "delay between last disconnect " + (1000L - delay));
        try {
          Thread.sleep(1000L - delay);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
    }

    this.address = address;

    if ((this.address != null) && (this.address.length() > 0)) {
      boolean connected = false;
      if (getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
        connected = true;
      }

      // wait for a previous connection to the device to go away
      long lastTs = SystemClock.elapsedRealtime();
      int count = 0;
      while (connected) {
        // Stops after 3000 polls, 3000 ms or once the device is gone, whichever comes first; a
        // device still connected after that doesn't block the new attempt.
        if ((count >= 3000) || (SystemClock.elapsedRealtime() - lastTs >= 3000L) || (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED)) break;
        try
        {
          Thread.sleep(1L);
        } catch (InterruptedException e) {
          LogUtil.e(logTag, "", e);
        }
        count++;
      }

      if (connected) {
        LogUtil.d(logTag, "wait device disconnect " + (SystemClock.elapsedRealtime() - lastTs) + " ms");
      }

    }

    synchronized (this.connectLock) {
      LogUtil.d(logTag, "Trying to create a new connection.");

      LogUtil.i(logTag, "[start]驱动连接");

      this.bExplicitDisconnectAction = false;
      this.hasConnected = false;
      this.receivedConfigData = false;

      this.address = address;

      this.connectState = -1;
      this.reconnectCount = 0;
      this.connectSuccess = 0;
      this.connectStart = SystemClock.elapsedRealtime();
      // Pre-increment gives each session a fresh nonzero id, which the card channel also takes as
      // its handle.
      this.connectId = ++connectIdSeed;
      this.cardChannel.setHandle(this.connectId);
      this.bReconnect = false;
      this.bDiconnecting = false;
      this.extraDelay = 0L;
      this.connectTimer = new Timer();
      this.mbTestHeartPkg = false;

      this.mConnectCallback = connectCallback;
      this.mDisconnectCallback = disconnectCallback;
    }
    new Thread(new ConnectTimeoutRunnable(this)).start();

    IntentFilter intent = new IntentFilter();
    intent.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
    // Integer.MAX_VALUE, the highest receiver priority.
    intent.setPriority(Integer.MAX_VALUE);
    this.pairingReceiver = new PairingRequestReceiver(BleConnection.this);
    this.context.registerReceiver(this.pairingReceiver, intent);

    return connectSub(address, 20000);
  }

  /**
   * Waits up to 500 ms while a heartbeat test packet is pending, sends through sendDataSub with
   * isWriting set, logs the rate and records the bytes through LogUtil on success. Exceptions from
   * sendDataSub are swallowed and read as failure.
   */
  @SuppressWarnings("unused")
  public final boolean sendData(byte[] data, int len)
  {
    boolean sent = false;
    long sendEnd = 0;

    if (this.bExplicitDisconnectAction) {
      return false;
    }

    for (int i = 0; (i < 500) && (this.mbTestHeartPkg); ++i) {
      try {
        Thread.sleep(1L);
      } catch (InterruptedException e) {
        LogUtil.e(logTag, "", e);
      }

      LogUtil.i(logTag, "sending heart test package");
    }

    long sendStart = SystemClock.elapsedRealtime();
    this.isWriting = true;
    try
    {
      sent = sendDataSub(data, len);
    } catch (Exception ignored) {
    }
    this.isWriting = false;
    sendEnd = SystemClock.elapsedRealtime();
    if (sendEnd > sendStart) {
      // Rate in bytes per second, for example 200 bytes in 100 ms logs 2000; skipped when the send
      // took under 1 ms.
      LogUtil.i(logTag, "SendData rate: " + (len * 1000 / (sendEnd - sendStart)));
    }

    if (sent) {
      byte[] serialData = LogUtil.getSerialCommand(true, data, 0, len);
      if (serialData != null) {
        LogUtil.saveSerialCommand(serialData, 0, serialData.length);
      }
    }

    return sent;
  }

  /**
   * Appends data for readBuffer under the inBuffer monitor and always returns data.length.
   */
  public final int writeBuffer(byte[] data)
  {
    int len = data.length;
    synchronized (this.inBuffer) {
    int start = this.writePos;
    // Stores each byte at writePos masked into the 4096-byte ring, then advances writePos by the
    // full length. When more than 4096 bytes are unread, the oldest are dropped.
    for (int j = 0; j < len; ++j) {
      this.inBuffer[(start + j) & 0xFFF] = data[j];
    }
    this.writePos += len;
    // Example: readPos 0 and writePos 4000, then 200 bytes, gives writePos 4200 and readPos 104,
    // dropping the 104 oldest bytes.
    if (this.writePos - this.readPos > this.bufferSize) {
      this.readPos = this.writePos - this.bufferSize;
    }
    }
    return len;
  }

  /**
   * Reports a successful link once per session under connectLock: clears the read buffer, stops
   * automatic reconnects, unregisters the pairing receiver, schedules HeartbeatTask every 5 s
   * after 5 s, sets connectState to 2 and starts ConnectNotifyTask on a new thread when a connect
   * callback is set. An explicit disconnect in the meantime returns before the heartbeat and state
   * change.
   */
  final void notifyConnected() {
    synchronized (this.connectLock) {
      resetReadBuffer();
      if (this.connectId == 0) {
        LogUtil.i(logTag, "mConnectID == 0");
        return;
      }
      this.hasConnected = true;
      this.bDiconnecting = true;
      this.mbAutoDisconnect = false;
      this.reconnectCount = 10;
      LogUtil.i(logTag, "NotifyOnConnected()");
      if (this.pairingReceiver != null) {
        this.context.unregisterReceiver(this.pairingReceiver);
        this.pairingReceiver = null;
      }
      if (this.bExplicitDisconnectAction) {
        LogUtil.i(logTag, "mExplicitDisconnectAction, ignore notify onconnected");
        return;
      }
      this.connectTimer.schedule(new HeartbeatTask(this), 5000L, 5000L);

      this.connectState = 2;
      if (this.mConnectCallback != null) {
        LogUtil.i(logTag, "[ok]驱动连接");
        this.cardChannel.setHandle(this.connectId);
        new Thread(new ConnectNotifyTask(this)).start();
      }
    }
  }

  /**
   * Requests the manufacturer name and polls up to 100 times at 10 ms for
   * markManufacturerNameRead; returns the stored name and clears the flag, or null on timeout. The
   * wait happens even when the characteristic wasn't found.
   */
  public final String readManufacturerName()
  {
    List services = getServices();
    if (services == null)
    {
      return null;
    }
    Iterator serviceIterator = services.iterator();
    while (serviceIterator.hasNext()) {
      BluetoothGattService service = (BluetoothGattService) serviceIterator.next();

      if (service.getUuid().equals(this.mDeviceInfoS)) {
        Iterator characteristicIterator = service.getCharacteristics().iterator();
        while (characteristicIterator.hasNext()) {
          BluetoothGattCharacteristic character = (BluetoothGattCharacteristic) characteristicIterator.next();

          if (!character.getUuid().equals(this.mManufName)) continue;
          readCharacteristic(character);
          break;
        }
      }
    }
    for (int j = 0; j < 100; ++j) {
      if (this.manufNameRead) {
        this.manufNameRead = false;
        return this.manufName;
      }
      try {
        Thread.sleep(10L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Same pattern as readManufacturerName, for the model name and its own flag.
   */
  public final String readModelName()
  {
    List services = getServices();
    if (services == null)
    {
      return null;
    }
    Iterator serviceIterator = services.iterator();
    while (serviceIterator.hasNext()) {
      BluetoothGattService service = (BluetoothGattService) serviceIterator.next();

      if (service.getUuid().equals(this.mDeviceInfoS)) {
        Iterator characteristicIterator = service.getCharacteristics().iterator();
        while (characteristicIterator.hasNext()) {
          BluetoothGattCharacteristic character = (BluetoothGattCharacteristic) characteristicIterator.next();

          if (!character.getUuid().equals(this.mModelName)) continue;
          readCharacteristic(character);
          break;
        }
      }
    }
    for (int j = 0; j < 100; ++j) {
      if (this.modelNameRead) {
        this.modelNameRead = false;
        return this.modelName;
      }
      try {
        Thread.sleep(10L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  public final void disconnect() {
    disconnectGatt();
  }

  /**
   * Without an adapter or gatt, CheckConnectStateTask runs on the worker thread to report the
   * state. Otherwise it stops automatic reconnects, arms DisconnectTimeoutTask for 2000 ms and
   * posts GattDisconnectRunnable to the main thread; the disconnect itself completes
   * asynchronously.
   */
  public final void disconnectGatt()
  {
    if (bluetoothAdapter == null) {
      LogUtil.w(logTag, "BluetoothAdapter not initialized");
      deferDisconnect();
      return;
    }
    if (this.bluetoothGatt == null) {
      LogUtil.w(logTag, "mBluetoothGatt aready release");
      deferDisconnect();
      return;
    }
    this.mbAutoDisconnect = false;

    LogUtil.i(logTag, "call disconnect() ");

    this.dcTimer = new Timer();
    this.dcTimer.schedule(new DisconnectTimeoutTask(BleConnection.this), 2000L);
    this.mainLooper.post(new GattDisconnectRunnable(BleConnection.this));
  }

  /**
   * Closes the gatt outside the lock, then clears the reference inside it so the rechecks
   * elsewhere see null.
   */
  public final void closeGatt()
  {
    if (this.bluetoothGatt == null) {
      return;
    }
    LogUtil.d(logTag, "mBluetoothGatt = null , 清除 mBluetoothGatt ");
    this.bluetoothGatt.close();
    synchronized (this.lock) {
      this.bluetoothGatt = null;
    }
  }

  /**
   * Returns the gatt's discovered services, or null with no gatt; the lookups above treat null as
   * failure.
   */
  public final List<BluetoothGattService> getServices()
  {
    if (this.bluetoothGatt == null) {
      LogUtil.e(logTag, "gatt is null");
      return null;
    }
    synchronized (this.lock) {
      if (this.bluetoothGatt != null) {
        return this.bluetoothGatt.getServices();
      }
    }
    return null;
  }

  /**
   * Asks BluetoothManager for GATT-connected devices and matches the address ignoring case; it
   * only ever returns STATE_CONNECTED or STATE_DISCONNECTED, and a null address gives
   * STATE_DISCONNECTED.
   */
  final int getConnectionState()
  {
    int connState = BluetoothProfile.STATE_DISCONNECTED;

    List<BluetoothDevice> deviceList = BleManager.getInstance(this.context).getBluetoothManager().getConnectedDevices(BluetoothProfile.GATT);
    Iterator<BluetoothDevice> deviceIterator = deviceList.iterator();
    while (deviceIterator.hasNext()) {
      BluetoothDevice device = deviceIterator.next();

      if (device.getAddress().equalsIgnoreCase(this.address)) {
        connState = BluetoothProfile.STATE_CONNECTED;
        break;
      }
    }
    return connState;
  }

  public final byte getProtocolVersion()
  {
    return this.esType;
  }

  public final int getRetryLimit()
  {
    return this.retryLimit;
  }

  /**
   * False only when adapter, gatt and a non-empty address are present, no explicit disconnect was
   * requested, notifyConnected has run and connectState is still 2.
   */
  public final boolean isConnectionLost()
  {
    if ((bluetoothAdapter != null) && (this.bluetoothGatt != null) && (this.address != null) && (!this.address.isEmpty()) && (!this.bExplicitDisconnectAction) && (this.hasConnected)) {
      return this.connectState != 2;
    }

    return true;
  }

  /**
   * Marks all buffered bytes as read by moving readPos up to writePos.
   */
  public final void resetReadBuffer()
  {
    synchronized (this.inBuffer) {
      this.readPos = this.writePos;
    }
  }

  /**
   * Stored per session by connect and replaced on each new connect.
   */
  public static abstract interface ConnectCallback
  {
    public abstract void onConnect(CardChannel channel, String address);
  }

  /**
   * Stored per session by connect and cleared by notifyDisconnected after it starts
   * DisconnectNotifyTask.
   */
  public static abstract interface DisconnectCallback
  {
    public abstract void onDisconnect(CardChannel channel, String address, int errorCode);
  }
}
