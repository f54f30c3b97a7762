/*
 * Singleton registry of every device the app can reach, kept in separate lists per connection type
 * (JNI, TF card, extension, OTG, Bluetooth, serial, NFC) and merged on demand for lookups by id or
 * certificate. Lists are filled by passing a one-key type map to DeviceSet2 and wrapping each
 * non-null result in a CertCacheProxyDevice, whose device index is also recorded in deviceIds.
 * refreshAll clears and reloads the fixed types and then asks UsbDeviceManager to rescan, while
 * OTG, NFC and Bluetooth lists change on their own events. Bluetooth entries survive clearAll and
 * are tied to their BleDevice through bleConfigs.
 */
package net.belrerix.pki.crypto.android.device;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.app.ContextHolder;
import net.belrerix.pki.crypto.android.ble.BleDevice;
import net.belrerix.pki.crypto.android.bean.BluetoothConfigParams;
import net.belrerix.pki.crypto.android.bean.OTGConfigParams;
import net.belrerix.pki.crypto.android.bean.SupportiveDeviceConfigItem;
import net.belrerix.pki.crypto.android.usb.UsbDeviceManager;
import net.belrerix.pki.crypto.android.util.ConfigManager;
import net.belrerix.pki.crypto.android.util.ErrorMessages;
import net.belrerix.pki.crypto.android.util.LogUtil2;
import net.belrerix.pki.crypto.android.util.ObjectFreeUtils;

public class DeviceManager2 {
	
	private static DeviceManager2 instance = new DeviceManager2();

	/** 保存已经加载的所有Device的deviceIndex的集合，用于判断 */
	private HashSet<String> deviceIds = new HashSet<String>();

	/**
	 * 设备列表Java Native Interface
	 */
	private List<CertCacheProxyDevice> jniDevices = new ArrayList<CertCacheProxyDevice>();

	/**
	 * OTG设备列表
	 */
	private List<CertCacheProxyDevice> otgDevices = new ArrayList<CertCacheProxyDevice>();

	/**
	 * TF卡设备列表
	 */
	private List<CertCacheProxyDevice> tfDevices = new ArrayList<CertCacheProxyDevice>();

	/**
	 * Serial设备列表
	 */
	private List<CertCacheProxyDevice> serialDevices = new ArrayList<CertCacheProxyDevice>();

	/**
	 * Ble设备列表
	 */
	private List<CertCacheProxyDevice> bleDevices = new ArrayList<CertCacheProxyDevice>();

	/**
	 * 扩展设备列表
	 */
	private List<CertCacheProxyDevice> generalDevices = new ArrayList<CertCacheProxyDevice>();

	/**
	 * NFC设备列表
	 */
	private List<CertCacheProxyDevice> nfcDevices = new ArrayList<CertCacheProxyDevice>();

	/**
	 * 外部扩展设备提供的配置参数
	 */
	private HashMap<String, String> extraParams = new HashMap<String, String>();

	/**
	 * Maps a Bluetooth proxy device's id to the BleDevice it was loaded from, so a later BleDevice
	 * can be matched by name to an already loaded entry.
	 */
	private HashMap<String, BleDevice> bleConfigs = new HashMap<String, BleDevice>();

	private DeviceManager2() {
	}
	
	/**
	 * Builds devices for one type through DeviceSet2, which also receives extraParams, and skips
	 * null entries; each kept device's index is registered in deviceIds as a side effect, even if
	 * the caller later discards the returned list.
	 */
	private List<CertCacheProxyDevice> loadDevices(HashMap<String, Object> params) throws PkiException {
		List<CertCacheProxyDevice> result = new ArrayList<CertCacheProxyDevice>();
		DeviceSet2 deviceset = new DeviceSet2(params, extraParams);
		List<GeneralDevice> devices = deviceset.getDevices();
		int size = devices.size();
		for (int i = 0; i < size; i++) {
			GeneralDevice d = devices.get(i);
			if (d != null) {
				CertCacheProxyDevice proxyDevice = new CertCacheProxyDevice(d);
				result.add(proxyDevice);
				addDeviceId(proxyDevice);
			}
		}
		return result;
	}

	public static DeviceManager2 getInstance() {
		return instance;
	}

	/**
	 * Returns the first proxy whose getId equals id, logging every id checked on the way; a null
	 * or empty id returns null without scanning.
	 */
	private CertCacheProxyDevice findDeviceById(String id, List<CertCacheProxyDevice> devices) {
		if (id == null || id.length() == 0) {
			return null;
		}
		for (CertCacheProxyDevice proxyDevice : devices) {
			LogUtil2.logDebug("DeviceManager", "getDeviceItem "
					+ proxyDevice.getId());
			if (id.equals(proxyDevice.getId())) {
				return proxyDevice;
			}
		}
		return null;
	}

	/**
	 * Same first-match search by id, but with no empty check and no logging.
	 */
	private CertCacheProxyDevice findDeviceInList(
			List<CertCacheProxyDevice> list, String id) {
		for (CertCacheProxyDevice d : list) {
			if (d.getId().equals(id)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Compares DER encodings byte for byte against each device's certificates and stops at the
	 * first device holding an equal one; each device's certificate list is released once scanned,
	 * whether or not it matched.
	 */
	private CertCacheProxyDevice findDeviceByCertificate(Certificate cert, List<CertCacheProxyDevice> devices)
			throws PkiException {
		CertCacheProxyDevice result = null;
		if (cert == null) {
			return result;
		}
		for (CertCacheProxyDevice pd : devices) {
			List<Certificate> certs = pd.getCerts();
			for (Certificate c : certs) {
				if (Arrays.equals(cert.derEncode(), c.derEncode())) {
					result = pd;
					break;
				}
			}
			ObjectFreeUtils.freeAll(certs);
			if (result != null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Stores the index as decimal text, e.g. index 3 becomes "3", which is the form
	 * containsDeviceId looks up; if getDeviceIndex throws, the error is logged and the device is
	 * simply not registered.
	 */
	private void addDeviceId(CertCacheProxyDevice proxyDevice) {
		try {
			// getDeviceIndex可能出现异常
			deviceIds.add("" + proxyDevice.getDeviceIndex());
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil2.logThrowable("DeviceManager", e);
		}
	}

	private void buildBleConfigMapping(CertCacheProxyDevice pd,
			BleDevice bleDevice) {
		// A later mapping for the same id replaces the earlier BleDevice.
		bleConfigs.put(pd.getId(), bleDevice);
	}

	private void clearOtgDevices(int vid, int pid) {
		ObjectFreeUtils.freeAll(otgDevices);
	}

	private void removeBleConfig(String id) {
		bleConfigs.remove(id);
	}

	/**
	 * Returns null only when both vid and pid are 0, which makes refreshOtgDevices load nothing;
	 * any other pair, e.g. vid 0 and pid 5, is serialized with fastjson as the OTG config.
	 */
	private String buildOtgConfigJson(int vid, int pid) {
		String json = null;
		if (vid!=0 || pid!=0) {
			OTGConfigParams param = new OTGConfigParams();
			param.setPid(pid);
			param.setVid(vid);
			json = JSON.toJSONString(param);
		}
		return json;
	}

	/**
	 * A null BleDevice yields null and refreshBleDevices then skips loading; otherwise the device
	 * name and address become the JSON config.
	 */
	private String buildBluetoothConfigJson(BleDevice bleDevice) {
		String json = null;
		if (bleDevice != null) {
			BluetoothConfigParams btConfig = new BluetoothConfigParams(
					bleDevice.getName(), bleDevice.getAddress());
			json = JSON.toJSONString(btConfig);
		}
		return json;
	}

	/**
	 * Builds a new merged list on each call in a fixed order, JNI first and NFC last, so a lookup
	 * that matches several devices returns the one from the earliest list; changing the result
	 * does not change the stored lists.
	 */
	private List<CertCacheProxyDevice> allDevices() {
		List<CertCacheProxyDevice> devices = new ArrayList<CertCacheProxyDevice>();
		devices.addAll(jniDevices);
		devices.addAll(tfDevices);
		devices.addAll(generalDevices);
		devices.addAll(otgDevices);
		devices.addAll(bleDevices);
		devices.addAll(serialDevices);
		devices.addAll(nfcDevices);
		return devices;
	}

	/**
	 * A load failure leaves the serial list empty rather than keeping earlier entries.
	 */
	private void refreshSerialDevices() {
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(DeviceSet2.simType, "");
			List<CertCacheProxyDevice> devices = loadDevices(params);
			serialDevices.clear();
			serialDevices.addAll(devices);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil2.logError("DeviceManager", e.getMessage());
			serialDevices.clear();
		}
	}

	/**
	 * Loads first and only then releases the old TF devices, so a failed load reaches the catch
	 * block, which empties the list.
	 */
	private void refreshTfDevices() {
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(DeviceSet2.tfType, "");
			List<CertCacheProxyDevice> devices = loadDevices(params);
			ObjectFreeUtils.freeAll(tfDevices);
			tfDevices.addAll(devices);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil2.logThrowable("DeviceManager", e);
			tfDevices.clear();
		}
	}

	/**
	 * Replaces the extension-device list with the new load, or empties it if loading throws; the
	 * logged count is the size after replacement.
	 */
	private void refreshGeneralDevices() {
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(DeviceSet2.generalType, "");
			List<CertCacheProxyDevice> devices = loadDevices(params);
			generalDevices.clear();
			generalDevices.addAll(devices);
			LogUtil2.logDebug("refresh device end", " ending, GD Count " + generalDevices.size());
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil2.logThrowable("DeviceManager", e);
			generalDevices.clear();
		}
	}

	/**
	 * Re-adds the index of each Bluetooth device; clearAll calls this right after emptying
	 * deviceIds so Bluetooth ids stay registered.
	 */
	private void registerBleDeviceIds() {
		for (CertCacheProxyDevice d : bleDevices) {
			addDeviceId(d);
		}
	}

	/**
	 * 按id查找设备
	 * 
	 * @param id
	 * @return
	 */
	public CertCacheProxyDevice getDeviceById(String id) {
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		// Searches the merged list from allDevices, so an id present in several type lists
		// resolves to the earlier list.
		return findDeviceById(id, allDevices());
	}

	/**
	 * 按证书查找对应设备
	 * 
	 * @param cert
	 * @return
	 * @throws PkiException 
	 */
	public CertCacheProxyDevice getDeviceByCertificate(Certificate cert) throws PkiException {
		if (cert == null) {
			return null;
		}
		// Reads every device's certificate list in turn, so a PkiException from any device aborts
		// the lookup.
		return findDeviceByCertificate(cert, allDevices());
	}

	/**
	 * otg插拔事件响应
	 * 
	 * @param vid
	 * @param pid
	 */
	public void refreshOtgDevices(int vid, int pid) {
		try {
			clearOtgDevices(vid, pid);
			List<CertCacheProxyDevice> devices = new ArrayList<CertCacheProxyDevice>();
			String json = buildOtgConfigJson(vid, pid);
			if (json != null) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put(DeviceSet2.otgType, json);
				devices = loadDevices(params);
			}
			otgDevices.addAll(devices);
			LogUtil2.logDebug("DeviceManager", "refresh ending, OTG Count "
					+ otgDevices.size());
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil2.logError("DeviceManager", e.getMessage());
		}
	}

	/**
	 * Finds the first supported-device config whose create parameter has this id and calls its
	 * configured method through reflection with the app context, a parameter string and the PIN.
	 * Reflection failures become a PkiException carrying the underlying message; no matching
	 * config raises error code -9.
	 */
	public void createDevice(int id, String pin) throws PkiException {
		boolean isCreateDeviceParamsValid = false;
		List<SupportiveDeviceConfigItem> items = ConfigManager.getInstance()
				.getSupportiveDevices();
		for (SupportiveDeviceConfigItem item : items) {
			if (item.getCreateDeviceParam() != null
					&& item.getCreateDeviceParam().getId() == id) {
				// Stays empty for a config that asks for extra parameters but has another type;
				// for extension or JNI types it is null when no extra parameter was put under this
				// id's decimal text.
				String param = "";
				if (item.isUsingExtraParams()) {
					if (DeviceSet2.generalType.equalsIgnoreCase(item
							.getType())) {
						param = extraParams.get(id + "");
					} else if (DeviceSet2.jniType.equalsIgnoreCase(item
							.getType())) {
						param = extraParams.get(id + "");
					}
				} else {
					param = item.getCreateDeviceParam().getParam();
				}
				isCreateDeviceParamsValid = true;
				Context appCtx = ContextHolder.getInstance().getAppContext();
				try {
					Method initMethod = Class.forName(
							item.getCreateDeviceParam().getClassName())
							.getMethod(
									item.getCreateDeviceParam().getMethodName(),
									Context.class, String.class, String.class);
					// The null receiver means the configured method must be static with parameters
					// (Context, String, String); an exception it throws arrives as
					// InvocationTargetException, and its cause's message is what gets rethrown.
					initMethod.invoke(null, appCtx, param, pin);
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
					throw ErrorMessages.errorFromMessage(e1.getMessage());
				} catch (InvocationTargetException e2) {
					e2.printStackTrace();
					throw ErrorMessages.errorFromMessage(e2.getTargetException().getMessage());
				} catch (ClassNotFoundException e3) {
					e3.printStackTrace();
					throw ErrorMessages.errorFromMessage(e3.getMessage());
				} catch (NoSuchMethodException e4) {
					e4.printStackTrace();
					throw ErrorMessages.errorFromMessage(e4.getMessage());
				}
				break;
			}
		}
		if (!isCreateDeviceParamsValid) {
			throw ErrorMessages.errorFromCode(-9);
		}
	}

	/**
	 * NFC插拔事件响应
	 * 
	 * @param tagObject
	 */
	public void refreshNfcDevices(Object tagObject) {
		try {
			ObjectFreeUtils.freeAll(nfcDevices);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(DeviceSet2.nfcType, tagObject);
			List<CertCacheProxyDevice> devices = loadDevices(params);
			nfcDevices.addAll(devices);
			LogUtil2.logDebug("DeviceManager", "refresh ending, NFC Count " + nfcDevices.size());
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil2.logError("DeviceManager", e.getMessage());
		}
	}

	/**
	 * 添加外部设备提供的扩展参数，key是设备配置id，value是参数
	 * 
	 * @param key
	 * @param value
	 */
	public void putExtraParam(String key, String value) {
		if (key == null || value == null) {
			return;
		}
		extraParams.put(key, value);
	}

	/**
	 * 删除设备
	 */
	public void removeDevice(List<CertCacheProxyDevice> list, CertCacheProxyDevice proxy) {
		if (proxy == null) {
			return;
		}
		Iterator<CertCacheProxyDevice> iterator = list.iterator();
		for (; iterator.hasNext();) {
			CertCacheProxyDevice d = iterator.next();
			if (d.getId().equals(proxy.getId())) {
				// 同步释放
				d.free();
				iterator.remove();
			}
		}
	}

	/**
	 * 是否包含字面值id
	 * 
	 * @param id
	 * @return
	 */
	public boolean containsDeviceId(int id) {
		return deviceIds.contains(Integer.toString(id));
	}

	/**
	 * 是否有重名的蓝牙设备
	 * 
	 * @param device
	 * @return
	 */
	public boolean hasBleDevice(BleDevice device) {
		return findBleDevice(device) != null;
	}

	/**
	 * Matches by Bluetooth name ignoring case, not by address, then returns the loaded proxy
	 * mapped to that entry's id; a null device yields null, and so does a name match whose id is
	 * no longer in bleDevices, since the search stops at the first name match.
	 */
	public CertCacheProxyDevice findBleDevice(BleDevice device) {
		Set<String> ids = bleConfigs.keySet();
		String id = null;
		Iterator<String> iterator = ids.iterator();
		while (iterator.hasNext()) {
			id = iterator.next();
			BleDevice ble = bleConfigs.get(id);
			if (ble != null  && device != null &&
					ble.getName().equalsIgnoreCase(device.getName())) {
				return findDeviceInList(bleDevices, id);
			}
		}
		return null;
	}

	/**
	 * 刷新所有类型设备。
	 */
	public synchronized void refreshAll() {
		clearAll();
		DeviceManager2.getInstance().refreshJniDevices();
		DeviceManager2.getInstance().refreshTfDevices();
		DeviceManager2.getInstance().refreshGeneralDevices();
		DeviceManager2.getInstance().refreshSerialDevices();
		UsbDeviceManager.getInstance().checkAttachedDevices();
	}

	/**
	 * Uses the same config match as createDevice, without invoking anything.
	 */
	public boolean hasCreateParam(int id) {
		List<SupportiveDeviceConfigItem> items = ConfigManager.getInstance()
				.getSupportiveDevices();
		for (SupportiveDeviceConfigItem item : items) {
			if (item.getCreateDeviceParam() != null
					&& item.getCreateDeviceParam().getId() == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 列出所有设备
	 * 
	 * @return
	 */
	public List<CertCacheProxyDevice> getDevices() {
		return allDevices();
	}

	/**
	 * 蓝牙设备变化响应
	 * 
	 * @param bleDevice
	 * @throws PkiException 
	 */
	public void refreshBleDevices(BleDevice bleDevice) throws PkiException {
		String json = buildBluetoothConfigJson(bleDevice);
		if (json != null) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(DeviceSet2.bluetoothType, json);
			List<CertCacheProxyDevice> blueDevices = loadDevices(params);
			if (!blueDevices.isEmpty()) {
				buildBleConfigMapping(blueDevices.get(0), bleDevice);
				// 先移除列表中重复的设备
				CertCacheProxyDevice d = findDeviceInList(bleDevices,
						blueDevices.get(0).getId());
				removeDevice(bleDevices, d);
			}
			bleDevices.addAll(blueDevices);
			LogUtil2.logDebug("DeviceManager", " ending, BLE Count "
					+ bleDevices.size());
		}

		LogUtil2.logDebug("refresh device end", " ending ");
	}

	/**
	 * 刷新仅供java JNI接口调用的设备。
	 */
	void refreshJniDevices() {
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(DeviceSet2.jniType, "");
			List<CertCacheProxyDevice> devices = loadDevices(params);
			ObjectFreeUtils.freeAll(jniDevices);
			jniDevices.addAll(devices);
			LogUtil2.logDebug("DeviceManager", "refresh ending, JNI Count "
					+ jniDevices.size());
		} catch (Exception e) {
			LogUtil2.logThrowable("DeviceManager", e);
			e.printStackTrace();
		}

	}

	/**
	 * 删除蓝牙设备
	 * 
	 * @param device
	 */
	public void removeBleDevice(BleDevice device) {
		CertCacheProxyDevice d = findBleDevice(device);
		if (d != null) {
			removeBleConfig(d.getId());
			removeDevice(bleDevices, d);
		}
	}

	/**
	 * 清除所有的设备
	 */
	public void clearAll() {
		deviceIds.clear();
		// 保留ble的id
		registerBleDeviceIds();

		ObjectFreeUtils.freeAll(jniDevices);
		ObjectFreeUtils.freeAll(tfDevices);
		ObjectFreeUtils.freeAll(generalDevices);
		ObjectFreeUtils.freeAll(otgDevices);
		ObjectFreeUtils.freeAll(serialDevices);
		ObjectFreeUtils.freeAll(nfcDevices);
	}

	/**
	 * 删除所有蓝牙设备
	 */
	public void clearBleDevices() {
		ObjectFreeUtils.freeAll(bleDevices);
	}
}
