/*
 * Adapts one connected EsDevice to the integer result codes of IBankDevice, with 0 for success, 3
 * for bad arguments and 4 when no device is connected. A single instance, built from the
 * application context, holds the current esDevice. Each connect overload replaces it, and
 * disconnect clears it. Most operations check the connection first, call the device, and turn an
 * EsException into its error code. Calls that need a PIN select a key storage, read the retry
 * count, verify the PIN and then act. Along the way they post progress events, which run later on
 * the UI thread.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.mividex.driver.util.BytesUtil;
import com.mividex.ibankdevice.IBankDevice;
import com.mividex.ibankdevice.IBankDeviceCommon;
import com.mividex.security.EsUtils;
import com.mividex.util.LogUtil;
import com.mividex.util.PermissionUtil;
import com.mividex.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class EsIBankDevice implements IBankDevice {
  private static final String TAG = EsIBankDevice.class.getSimpleName();
  
  /**
   * volatile so the double-checked locking in getInstance never hands out a partly built object.
   */
  private static volatile EsIBankDevice instance = null;
  /**
   * Null until a connect overload assigns it, and null again after disconnect or a mediaId
   * mismatch. A null or unconnected value makes most calls return 4.
   */
  private EsDevice esDevice = null;
  private EsDeviceManager esDeviceManager = null;
  /**
   * Holds the application context, so the singleton does not keep a caller's Activity alive.
   */
  private Context mContext = null;
  List<IBankDeviceCommon.OnConnectStatusChangedListener> listeners = new ArrayList<IBankDeviceCommon.OnConnectStatusChangedListener>();
  /**
   * Timeout in milliseconds for enabling Bluetooth, so the wait lasts up to 10 seconds.
   */
  private final static int waitmiliseconds = 10000;
  /**
   * The same listener object is registered on every device that a connect overload creates.
   */
  EsDevice.OnStateChangeListener onStateChangeListener = new StateChangeListener(this);
  
  private EsIBankDevice(Context context) {
    mContext = context.getApplicationContext();
    esDeviceManager = EsDeviceManager.getInstance(mContext);
  }
  
  /**
   * On API 23 and later, opens the location settings when GPS is off but does not wait for the
   * user. The result depends only on Bluetooth: true if it is already on, otherwise the outcome of
   * the timed enable.
   */
  private boolean enableBluetooth(){	  

	  	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtil.isGPSEnabled(mContext))
	  		enableGPS();

	  	if(!PermissionUtil.isBluetoothEnabled()){
	  		return enableBtoothAndWaitIfNeeded();
	  	}
	  	return true;

  }

  private boolean enableBtoothAndWaitIfNeeded() {
	  EsDeviceScanner scanner = EsDeviceScanner.createScanner(mContext);
	  // Blocks the calling thread for up to waitmiliseconds.
	  return scanner.enableBluetoothAndWait(waitmiliseconds);
  }

private void enableGPS(){
	  Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	  // NEW_TASK is required because the activity is started from the application context, not
	  // from an Activity.
	  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  mContext.startActivity(intent);
  }
  
  /**
   * Only the first call uses its context argument; later calls return the existing instance.
   */
  public static EsIBankDevice getInstance(Context context) {
    if(instance == null) {
      synchronized(EsIBankDevice.class) {
        if(instance == null) {
          instance = new EsIBankDevice(context);
        }
      }
    }
    
    return instance;
  }
  
  /**
   * A null listener drops the event. Otherwise the event is posted to the UI-thread handler, so
   * the listener runs later, possibly after the calling method has returned.
   */
  final void postEvent(final DeviceEventListener listener, final int event,
      final int info) {
    if(listener == null)
      return;
    ThreadUtil.UI_THREAD_HANDLER.post(new PostEventRunnable(this, listener, event, info));
  }
  
  // maps key usage and algorithm to a storage index
  private int selectStorage(int usage, int asymAlg){
	  // For algorithm 1 or 2, storage 1 is used, or 2 when usage bit 4 is set; for algorithm 3,
	  // storage 5 or 6. For example, usage 6 with algorithm 3 gives 6 & 4 = 4, so storage 6. Any
	  // other algorithm returns -1 without touching the device.
	  int storage = 0;
	  switch (asymAlg) {
	case 1:
	case 2:
		if ((usage & 4) == 4) {
			storage = 2;
		} else {
			storage = 1;
		}
		break;
	case 3:
		if ((usage & 4) == 4) {
			storage = 6;
		} else {
			storage = 5;
		}
		break;
	default:
		return -1;
	}
	// Goes through the public selectStorage(int), so the result can also be 3, 4 or a device error
	// code.
	return selectStorage(storage);
  }
  
  @Override
  public void addConnectStatusListener(
      IBankDeviceCommon.OnConnectStatusChangedListener listener) {
	  // Uses equals, so a listener already present is not added twice.
	  if(!listeners.contains(listener))
		  listeners.add(listener);
  }
  
  @Override
  public synchronized int asymDecrypt(String pin, int usage, int asymAlg,
      byte[] cipherData, ByteArrayOutputStream stream) {
	  int ret = 0;
	if (esDevice == null || (esDevice != null && !esDevice.isConnected())) {
		return 4;
	}
	LogUtil.i(TAG, "start asymDecrypt");
	try {
		byte[] res = esDevice.asymDecryptWithoutIndex(pin, usage, asymAlg, cipherData);
		stream.write(res);
	} catch (EsException e) {
		// Device failures return the exception's code, while a failure to write the stream returns
		// 3.
		ret = e.getErrorCode();
		LogUtil.i(TAG, "asymDecrypt failed");
		return ret;
	} catch (IOException e) {
		ret = 3;
		LogUtil.i(TAG, "asymDecrypt failed");
		return ret;
	}
	LogUtil.i(TAG, "asymDecrypt success");
	return ret;
	}
  
  @Override
  public synchronized int changePin(String oldPin, String newPin, int usage,
      DeviceEventListener listener) {
	  if (oldPin == null || newPin == null)
	      return 3;
      if (esDevice == null || (esDevice != null && !esDevice.isConnected())) {
			return 4;
	  }
	  try {
		  // Passes usage straight to the device as the storage selector; a failure here is caught
		  // by the outer handler.
		  esDevice.selectStorage(usage);
		  // Index 0 of pinInfo is the retries left; 0 means the PIN is locked, and the method
		  // returns 10.
		  int[] pinInfo = esDevice.getPinInfo(1); //获取PIN码信息
		  if (pinInfo[0] == 0) {
			  return 10;
		  }else{
			  // The event info is retries plus 0x100: with 3 retries left it is 0x103 (259), and
			  // after one failed attempt 0x102 (258).
			  this.postEvent(listener, 3, pinInfo[0]+ 0x100);
		  }
		  boolean ret = esDevice.changePin(1, oldPin, newPin);
		  if(ret){
			  this.postEvent(listener, 131, 514);
			  return 0;
		  }else{
			  this.postEvent(listener, 131, pinInfo[0] - 1 + 0x100);
			  return 8;
		  }
	  } catch (EsException e) {
		  // The inner error code decides which info value goes with event 131; the outer error
		  // code is what gets returned.
		  if(e.getInnerErrorCode() == -530485255){
			  this.postEvent(listener, 131, 516);
		  }else if(e.getInnerErrorCode() == -530485256){
			  this.postEvent(listener, 131, 515);
		  }else{
			  this.postEvent(listener, 131, 517);
		  }
		  return e.getErrorCode();
		        }
  }
  
  /**
   * 
   @param connType   连接类型：1 为接触式连接，2 为蓝牙连接
   @param deviceData 设备mediaId，当连接类型为1时可以为null
   @return	        传值错误为3，连接失败为5，打开蓝牙超时为16，未找到设备为4，
   				mediaId不匹配为14，成功为0
   */
  @Override
  public synchronized int connect(int connType, byte[] deviceData) {
	  if (connType == 1) { // connect device not bluetooth
	      // Type 1 descriptor, with the state listener registered before connect() is called.
	      esDevice = esDeviceManager.createDevice(new EsDeviceDescriptor(1));
	      esDevice.addStateListener(onStateChangeListener);
	      if (!esDevice.connect())
	    	  return 5;
	      // Without deviceData, any device is accepted and no mediaId check is made.
	      if (deviceData == null)
	    	  return 0;
	      String lastMediaId = "";
	      try {
	    	  lastMediaId = esDevice.getMediaId();
			// deviceData is decoded with the platform default charset before the comparison.
			if (lastMediaId.equals(new String(deviceData))) //返回设备的唯一编号，用于识别不同的设备
				     return 0;
		     else{
		    	 esDevice.disconnect();
		    	 esDevice = null;
			     return 14;
		     }
	      } catch (EsException e) {
		     return 5;
	      }

	    } else if (connType == 2) { // connect device bluetooth
		if(deviceData == null)
			return 3;
		// May block up to 10 seconds while Bluetooth is enabled.
		if (!enableBluetooth()) {
			Log.e(TAG, "蓝牙没打开或打开超时");
			return 16;
		}
		// Scan device
		LogUtil.i(TAG, "start find device");
		// The descriptor comes from the manager lookup; a null result falls through to return 4.
		EsDeviceInfo deviceInfo = esDeviceManager.getDeviceInfoByData(new String(deviceData));
		LogUtil.i(TAG, "stop find device");
		if (deviceInfo != null) {
			 esDevice = esDeviceManager.createDevice(new EsDeviceDescriptor(2, deviceInfo));
			esDevice.addStateListener(onStateChangeListener);
			LogUtil.i(TAG, "start connect device");
			boolean result = esDevice.connect();
			LogUtil.i(TAG, "stop connect device");
			if (result) {
				return 0;
			} else {
				return 5;
			}
		}
	} else 
		return 3;
	return 4;
  }

@Override
public synchronized int connect(BluetoothDevice bluetoothDevice, byte[] deviceData) {
	if(bluetoothDevice == null)
		return 3;
	EsDeviceInfo deviceInfo = null;
	// With deviceData, it is attached to the device info with a 0 argument. Unlike the other
	// Bluetooth connect, this one neither checks nor enables the adapter.
	if(deviceData != null)
		deviceInfo = EsDeviceInfo.create(bluetoothDevice, 0, deviceData);
	else
		deviceInfo = EsDeviceInfo.create(bluetoothDevice);
	esDevice = esDeviceManager.createDevice(new EsDeviceDescriptor(2, deviceInfo));
	esDevice.addStateListener(onStateChangeListener);
	if(esDevice.connect()){
		return 0;
	}else{
		return 5;
	}
}

@Override
public synchronized int connect(String defaultBluetoothAddress){
	// This method builds an EsBleDevice directly instead of going through
	// esDeviceManager. It returns 17 for a malformed address and 16 if the adapter is off, without
	// trying to enable it.
	if (!BluetoothAdapter.checkBluetoothAddress(defaultBluetoothAddress))  
		return 17;
	if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
		return 16;
	// getRemoteDevice throws on a malformed address, which the check above rules out first.
	BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(defaultBluetoothAddress);
	EsDeviceInfo deviceInfo = EsDeviceInfo.create(device);
	esDevice = new EsBleDevice(deviceInfo);
	esDevice.addStateListener(onStateChangeListener);
	if(esDevice.connect()){
		return 0;
	}else{
		return 5;
	}
	}
  
  @Override
  public synchronized int disconnect() {
	  if(esDevice != null) {
	      if (esDevice.isConnected()) {
	        esDevice.disconnect();
	      }
	    }
	    
	    // Always clears the reference and returns 0, even when nothing was connected.
	    esDevice = null;
	    return 0;
  }
  
  @Override
  public int enumApplication(List<String> outNames) {
    // The device fills the caller's list; this method is not synchronized, unlike most operations.
    if(outNames == null) {
      return 3;
    }

    if(esDevice == null || (esDevice != null && !esDevice.isConnected())) {
      return 4;
    }

    try {
      esDevice.enumApplication(outNames);
    } catch(EsException e) {
      return e.getErrorCode();
    }

    return 0;
  }
  
  @Override
  public synchronized int generateCompleteP10(String pin, String subject,
      boolean retpub, int asymAlg, int usage, int hashAlg,
      int[] outKeypairIndex, ByteArrayOutputStream stream) {
    if(outKeypairIndex == null) {
      return 3;
    }
    
    int flags; 
    // Only usage exactly 4 gets flags 1. Usage 6 gets flags 2 even though selectStorage still
    // picks storage by bit 4.
    if( usage == 4){
    	flags = 1;
    }else {
	    flags = 2;
    }
    
    // Any non-zero result, including 4 for no connection, is reported as 3.
    if (selectStorage(usage, asymAlg) != 0) {
      LogUtil.e(TAG, "invalid usage or asymAlgorith");
      return 3;
    }
    
    try {
      // Order: generate the key pair, build request info from its public key, verify the PIN, sign
      // the info with the new key, then assemble the full request.
      EsDevice.EsKeyPair keyPair = esDevice.generateKeypair(pin, asymAlg, flags, usage);
      byte[] info = EsUtils.generateP10RequestInfo(keyPair.publicKey, subject, retpub);
      esDevice.verifyPin(1, pin);
      byte[] sig = esDevice.signHashValue(keyPair.getKeyPairIndex(), hashAlg, info);
      
      byte[] tmp = EsUtils.generateCompleteP10(info, sig, hashAlg);
      if(tmp != null) {
        stream.write(tmp);
        // The key index is written only after the request bytes reach the stream.
        outKeypairIndex[0] = keyPair.getKeyPairIndex();
      } else
        return 3; 
    } catch(EsException e) {
      return e.getErrorCode();
    } catch(IOException e) {
      return 3;
    }
    
    return 0;
  }
  
  @Override
  public synchronized int getBatteryStatus(IBankDeviceCommon.BatteryStatus status) {
    if(status == null)
      return 3;
    if(esDevice == null || (esDevice != null && !esDevice.isConnected()))
      return 4;
    
    try {
      status.value = esDevice.getBatteryStatus();
    } catch(EsException e) {
      return e.getErrorCode();
    }
    return 0;
  }

  @Override
  public int getConectionState() {
    // Reads the field once, so the null check and getState() use the same reference without
    // locking.
    EsDevice device = esDevice;
    if(device == null){
    	return EsDevice.STATE_DISCONNECTED;
    }
    return device.getState();
  }

  @Override
  public synchronized int getDeviceInfo(IBankDeviceCommon.DeviceInfo deviceInfo) {
	if(deviceInfo == null)
		return 3;
	if(esDevice == null || (esDevice != null && !esDevice.isConnected()))
		return 4;
	try {
			deviceInfo.mediaId = esDevice.getMediaId();
			// pinInfo layout: [0] retries left, [1] maximum retries, [2] equal to 1 when the
			// default PIN is still set.
			int[] retryCount = esDevice.getPinInfo(1);
			deviceInfo.retry = retryCount[0];
			deviceInfo.maxRetry = retryCount[1];
			deviceInfo.isDefaultPin = (retryCount[2] == 1);
			} catch (EsException e) {
					return e.getErrorCode();
  }
	return 0;
  }
  

  public EsDevice getEsDevice(){
	  return esDevice;
  }
  @Override
  public int getType(){
	  // Returns 0 when not connected, otherwise the device's own type.
	  if(esDevice == null || (esDevice != null && !esDevice.isConnected())){
		  return 0;
	  }else{
		  return esDevice.getType();
	  }
  }

  @Override
  public int importKeyPair(String pin, int keyPairIndex, int usage, int asymAlg,
      byte[] envelopedData) {
	  // Selects storage 6 regardless of usage and asymAlg and ignores the result before
	  // delegating.
	  this.selectStorage(6);
	  return this.importKeyPairSKF(pin, keyPairIndex, usage, asymAlg, envelopedData);
  }

@Override
public int importKeyPair(String pin, int keyPairIndex, int usage, byte[] envelopedData) {
	LogUtil.i(TAG, "envelopedData: " + BytesUtil.byteArrayToInt(envelopedData));
	// Copies the field into a local so the check and the call use the same device.
	EsDevice device = esDevice;
	if (device == null || !device.isConnected()) {
		return 4;
	}
	try {
		device.importKeyPairSKF(pin, keyPairIndex, usage, envelopedData);
	} catch (EsException e) {
		return e.getErrorCode();
	}
	return 0;
}

public int importKeyPairCFCA(String ignored, int agreementIndex, int usage, byte[] envelopedData) {
    try {
      // Returns 0 or the device's error code; the first argument is forwarded unchanged.
      esDevice.importKeyPairCFCA(ignored, agreementIndex, usage, envelopedData);
      } catch(EsException e) {
    	  return e.getErrorCode();
      }
      return 0;
}

public int importKeyPairSKF(String pin, int keyPairIndex, int usage, int asymAlg,
	      byte[] envelopedData) {
	LogUtil.i(TAG, "envelopedData: " + BytesUtil.byteArrayToInt(envelopedData));
	if (esDevice == null || !esDevice.isConnected()) {
		return 4;
	}
	try {
		esDevice.importKeyPairSKF(pin, keyPairIndex, usage, asymAlg, envelopedData);
	} catch (EsException e) {
		return e.getErrorCode();
	}
	return 0;
}
  
  @Override
  public boolean isConnected() {
    // False when esDevice is null, because getConectionState then reports STATE_DISCONNECTED.
    return getConectionState() == EsDevice.STATE_CONNECTED;
  }
  
  @Override
  public synchronized int readCertificate(int type, int usage,
      ByteArrayOutputStream stream) {
    // type needs at least one of its low three bits set; for example, type 8 gives 8 & 7 = 0 and
    // returns 3.
    if((type & 7) == 0)
      return 3;
    // Only usage 1 or 2 and a non-null stream reach the device; anything else returns 3.
    if(((usage == 1) || (usage == 2)) && (stream != null)){
    	if(esDevice == null || (esDevice != null && !esDevice.isConnected()))
    		return 4;
    	try {
    		byte[] resultByte = esDevice.readCert(usage, type);
    		try {
				stream.write(resultByte);
			} catch (IOException e) {
				// A failed stream write returns 1 here, whereas asymDecrypt returns 3 for the same
				// case.
				return 1;
			}
    	}catch (EsException e) {
    		return e.getErrorCode();
		}  	  
    }
    else{
    	return 3;
    }
    return 0;
  }

  @Override
  public void removeConnectStatusListener(
      IBankDeviceCommon.OnConnectStatusChangedListener listener) {
    if(listeners.contains(listener))
      listeners.remove(listener);
  }
  
  @Override
  public int removeKeypair(int keyPairIndex, int usage, int asymAlg) {
	EsDevice device = esDevice;
	if (device == null || !device.isConnected()) {
		return 4;
	}
	try {
		device.removeKeypair(keyPairIndex, usage, asymAlg);
	} catch (EsException e) {
		return e.getErrorCode();
	}  
	return 0;
  }
  
  @Override
  public int rotateScreen(int direction) {
    // Only directions 0, 1 and 2 are accepted.
    if((direction != 1) && (direction != 0) && (direction != 2))
      return 3;
    
    if(esDevice == null || (esDevice != null && !esDevice.isConnected())) {
      return 4;
    }
    
    try {
      esDevice.reverseScreen(direction);
    } catch(EsException e) {
      return e.getErrorCode();
    }
    
    return 0;
  }
  
  @Override
  public int selectApplication(String name) {
    if(name == null) {
      return 3;
    }

    if(esDevice == null || (esDevice != null && !esDevice.isConnected())) {
      return 4;
    }

    try {
      esDevice.selectApplication(name);
    } catch(EsException e) {
      return e.getErrorCode();
    }

    return 0;
  }
  
  public int selectStorage(int usage){
	  // Zero or negative values return 3 before the connection is checked.
	  if (usage <= 0) {
	      return 3;
	    }
	  if(esDevice == null || (esDevice != null && !esDevice.isConnected())) {
	      return 4;
	    }
	  try {
	      esDevice.selectStorage(usage);
	    } catch(EsException e) {
	      return e.getErrorCode();
	    }
	  return 0;
  }
  
  @Override
  public synchronized int signHashValue(String pin, int usage, byte[] digestValue,
      ByteArrayOutputStream signatures, DeviceEventListener listener) {
    if(pin == null || digestValue == null | signatures == null)
      return 3;
    if (esDevice == null || (esDevice != null && !esDevice.isConnected())) {
		return 4;
	}
	try {
		// This usage value selects storage 5 and every other value selects storage 1; the
		// selectStorage result is ignored.
		if(usage == -2147483642){
			this.selectStorage(5);
		}else{
			this.selectStorage(1);
		}
		 int[] pinInfo = esDevice.getPinInfo(1); //获取PIN码信息
		 if (pinInfo[0] == 0) {
			 return 10;
		 }else{
			 // Event 2 announces the retries left before the PIN check, and event 130 reports its
			 // outcome.
			 this.postEvent(listener, 2, pinInfo[0]+ 0x100);
		 }
		 boolean status = false;
		try {
			status = esDevice.verifyPin(1, pin);
		} catch (EsException e) {
			this.postEvent(listener, 130, 517);
			return e.getErrorCode();
	}
		if(!status){
			  this.postEvent(listener, 130, pinInfo[0] - 1 + 0x100);
			  return 8;
		}else{
			this.postEvent(listener, 130, 514);
		}
		// Signs only after a successful PIN check, passing the caller's usage to the device.
		byte[] resultByte = esDevice.signHashValue(usage, digestValue);
		try {
			signatures.write(resultByte);
		} catch (IOException e) {
			return 1;
		}
		return 0;
	} catch (EsException e) {
		return e.getErrorCode();
	}

  }
  
  @Override
  public synchronized int signMessage(String digestAlgorithm, String pin, int usage,
      byte[] inMsg, ByteArrayOutputStream signatures, DeviceEventListener listener) {
    if(digestAlgorithm == null || pin == null
        || inMsg == null || signatures == null)
      return 3;
    
    if(esDevice == null || (esDevice != null && !esDevice.isConnected())) {
      return 4;
    }
    
    try {
		int[] pinInfo = esDevice.getPinInfo(1);
		if (pinInfo[0] == 0) {
			return 10;
		}
		//选择全部密钥的类型
		int[] keyIndexs = esDevice.getKeyPairList(7);
		if (keyIndexs.length == 0) {
			return 11;
		}
		// pick the first key pair with a matching usage and algorithm whose certificate can be read
		int keyIndex = -1;
		for (int i : keyIndexs) {
			int keyUsage = esDevice.getKeyPairUsage(i);
			// A key qualifies if its usage has bit 2 set or its usage is 0.
			if ((keyUsage & 2) != 2 &&
			keyUsage != 0)
			continue;
			int keyType = esDevice.getKeyPairAlg(i);
			// Usage -2147483642 accepts only algorithm 3 keys, and every other usage rejects them.
			// For example, usage 1 skips an algorithm 3 key.
			if (((usage == -2147483642) && (keyType != 3)) ||
				  (usage != -2147483642) && (keyType == 3)) {
				continue;
			}
			// A key whose certificate cannot be read is logged and skipped, so the first readable
			// match wins.
			try {
				esDevice.readCert(i);
				keyIndex = i;
				break;
			} catch (EsException e) {
				LogUtil.w(TAG, e.getLocalizedMessage());
			}
		}
		if (keyIndex == -1) {
			return 12;
		}
		// Reads the chosen certificate again; a failure here goes to the outer catch.
		esDevice.readCert(keyIndex);
		postEvent(listener, 2, pinInfo[0] + 0x100);
		
		boolean status = false;
		try {
			status = esDevice.verifyPin(1, pin);
		} catch (EsException e) {
			this.postEvent(listener, 130, 517);
			return e.getErrorCode();
	}
		if (status) {
			postEvent(listener, 130, 514);
		}else{
			postEvent(listener, 130, pinInfo[0] - 1 + 0x100);
			return 8;
		}
		// Event 1 with info 0x201 (513) is posted between the PIN check and signing.
		postEvent(listener, 1, 0x201);
		String message = null;
		try {
			// UTF-8 is always available on Java, so the default-charset fallback is not reached in
			// practice.
			message = new String(inMsg, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.i(TAG, e.getLocalizedMessage());
			message = new String(inMsg);
		}
		try {
			byte[] resultByte = esDevice.signMessage(keyIndex, usage, message, digestAlgorithm);
			postEvent(listener, 129, 514);
			try {
				signatures.write(resultByte);
		} catch (IOException e) {
			return 1;
		}
		} catch (EsException e) {
			if(e.getInnerErrorCode() == -530485255){
				this.postEvent(listener, 129, 516);
		}else if(e.getInnerErrorCode() == -530485256){
			this.postEvent(listener, 129, 515);
		}else {
			this.postEvent(listener, 129, 517);
			}
			return e.getErrorCode();
		}
	} catch (EsException e) {
		return e.getErrorCode();
	}
    
    return 0;
  }
  
  public synchronized int signMessageInsert(String digestAlgorithm, String pin, int usage,
	      byte[] inMsg, ByteArrayOutputStream signatures, DeviceEventListener listener) {
	    if(digestAlgorithm == null || pin == null
	        || inMsg == null || signatures == null)
	      return 3;
	    
	    if(esDevice == null || (esDevice != null && !esDevice.isConnected())) {
	      return 4;
	    }
	    
	    try {
			int[] pinInfo = esDevice.getPinInfo(1);
			if (pinInfo[0] == 0) {
				return 10;
			}
			//选择全部密钥的类型
			int[] keyIndexs = esDevice.getKeyPairList(7);
			if (keyIndexs.length == 0) {
				return 11;
			}
			// pick the first key pair with a matching usage and algorithm whose certificate can be read
			int keyIndex = -1;
			for (int i : keyIndexs) {
				int keyUsage = esDevice.getKeyPairUsage(i);
				if ((keyUsage & 2) != 2 &&
				keyUsage != 0)
				continue;
				int keyType = esDevice.getKeyPairAlg(i);
				// Same key filter as signMessage, written as the accepting condition.
				if(((usage == -2147483642) && (keyType == 3)) || ((usage != -2147483642) &&(keyType != 3))){
					try {
						esDevice.readCert(i);
						keyIndex = i;
						break;
					} catch (EsException e) {
						LogUtil.w(TAG, e.getLocalizedMessage());
					}
				}
			}
			if (keyIndex == -1) {
				return 12;
			}
			esDevice.readCert(keyIndex);
			postEvent(listener, 2, pinInfo[0] + 0x100);
			
			boolean status = false;
			try {
				status = esDevice.verifyPin(1, pin);	
			} catch (EsException e) {
				this.postEvent(listener, 130, 517);
				return e.getErrorCode();
		}
			if (status) {
				postEvent(listener, 130, 514);
			}else{
				postEvent(listener, 130, pinInfo[0] - 1 + 0x100);
				return 8;
			}
			postEvent(listener, 1, 0x201);
			String message = null;
			try {
				message = new String(inMsg, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogUtil.i(TAG, e.getLocalizedMessage());
				message = new String(inMsg);
			}
			// One-element array that the callback writes its result into. The preset 1 is returned
			// if the callback leaves it unchanged.
			int[] tmp = new int[1];
			tmp[0] = 1;
			EsLock lock = new EsLock();
			// The method is synchronized, so it holds this object's monitor while waiting on the
			// lock, and other synchronized calls wait too.
			esDevice.signMessage(keyIndex, usage, message, digestAlgorithm, new SignMessageCallback(this, signatures, tmp, listener, lock));
			// block until the callback has stored its result
			lock.lock();
			return tmp[0];
	} catch (EsException e) {
		return e.getErrorCode();
	}
	  }

  @Override
  public synchronized int verifyPin(String pin, int usage, DeviceEventListener listener) {
	  if (esDevice == null || !esDevice.isConnected()) {
		  return 4;
	  }
	  try {
		// usage goes straight to the device as the storage selector, with no range check.
		esDevice.selectStorage(usage);
		int[] pinInfo = esDevice.getPinInfo(1); //获取PIN码信息
		  if (pinInfo[0] == 0) {
			  return 10;
		  }else{	  
			  this.postEvent(listener, 2, pinInfo[0]+ 0x100);
		  }
		  boolean status = false;
		try {
			status = esDevice.verifyPin(1, pin);
		} catch (EsException e) {
			this.postEvent(listener, 130, 517);
			return e.getErrorCode();
		}
		if(status){
			  this.postEvent(listener, 130, 514);
		  }else{
			  // A failed PIN returns 8, after reporting retries minus one plus 0x100.
			  this.postEvent(listener, 130, pinInfo[0] - 1 + 0x100);
			  return 8;
		  }
	} catch (EsException e) {
		  return e.getErrorCode();
	}
	return 0;
  }
  
  @Override
  public synchronized int writeCertificate(byte[] cert, String pin, int type, int usage) {
	 int storageNum = 0;
	   // Type 3 uses storage 5, or 6 when usage bit 4 is set. Other types use 1 or 2. For example,
	   // type 3 with usage 4 picks storage 6.
	   if (type == 3) {
	    	if((usage & 4) == 4){
			this.selectStorage(6);
			storageNum = 6;
	    		}else{
	    			this.selectStorage(5);
	    			storageNum = 5;
	    		}
	      } else {
		      if((usage & 4) == 4){
		    	  this.selectStorage(2);
		    	  storageNum = 2;
		      }else{
		    	  this.selectStorage(1);
		    	  storageNum = 1;
		      }
		    	}
	  // verifyPin selects storageNum again and sends its events to a PinEventListener. retryCount
	  // holds verifyPin's result code, such as 4, 8 or 10, which is returned unchanged.
	  int retryCount = this.verifyPin(pin, storageNum, new PinEventListener(this));	
	   if(retryCount != 0)
		   return retryCount;
	   
	   try {
		// Reached only after verifyPin has confirmed a connected device.
		esDevice.writeCertificate(cert);
	} catch (EsException e) {
		return e.getErrorCode();
	}
	return 0;
  }
  
}
