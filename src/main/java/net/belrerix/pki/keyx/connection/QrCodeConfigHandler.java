/*
 * Turns a scanned device-configuration QR code into stored settings and pushes them into a crypto
 * provider. init must run before parseQrCode or syncConfig, because it creates the settings store
 * and the provider. parseQrCode checks the prefix, saves the text after :// under the last hyphen
 * segment of the scheme, and then syncConfig copies each stored value whose key is in keyMap into
 * the provider and the tip manager.
 */
package net.belrerix.pki.keyx.connection;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Pattern;

import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.api.ProviderFactory;
import net.belrerix.pki.keyx.error.AppLog;
import net.belrerix.pki.keyx.prefs.SettingStore;

/**
 * 二维码加密参数配置处理
 */
public class QrCodeConfigHandler {
	//自身实例
	private static QrCodeConfigHandler instance;
	private Context context;
	private SettingStore configStore;
	private Provider cryptoProvider;

	//标识标签字典
	private final HashMap<String, String> keyMap = new HashMap<String, String>() {{
		// Only the key 67 is synced, under the same name; configs saved under other names stay in
		// the store.
		put("67", "67");
	}};
	private String errorMessage = "";

	private QrCodeConfigHandler() {
	}

	public static synchronized QrCodeConfigHandler getInstance() {
		if (instance == null) {
			instance = new QrCodeConfigHandler();
		}
		return instance;
	}

	private void saveConfig(String name, String config) {
		configStore.setDeviceConfig(name, config);
	}

	/**
	 * 取Scheme最后一个-后的字符作为标识
	 * @param qrCode 二维码内容
	 * @return 标识
	 */
	private String getLastSchemeSegment(String qrCode) {
		// For a scheme ending in -cfg-67 the split yields 67 as the last element.
		String[] klist=Uri.parse(qrCode).getScheme().split("-");

		return klist[klist.length-1];
	}

	/**
	 * 获取qrcode的配置内容，不含schema
	 * @param qrCode 二维码内容
	 * @return "://" 之后的内容
	 */
	private String stripScheme(String qrCode) {
		// Limit 2 splits only at the first ://, so later :// sequences stay in the config; without
		// a separator the whole string is returned.
		String[] klist=qrCode.split("://",2);

		return klist[klist.length-1];
	}

	/**
	 * 初始化
	 *
	 * @param context 上下文
	 */
	public void init(Context context) {
		this.context = context.getApplicationContext();
		configStore = new SettingStore(this.context);
		cryptoProvider = ProviderFactory.createProvider(2);
	}

	/**
	 * 解析二维码中的内容
	 *
	 * @param qrCode 二维码内容
	 * @return 是否解析ok
	 */
	public boolean parseQrCode(String qrCode) {
		errorMessage = "";
		if (!isValidConfig(qrCode)) {
			errorMessage = "Qrcode 内容不是设备配置信息";
			return false;
		}
		String config = stripScheme(qrCode);
		String keyname = getLastSchemeSegment(qrCode);

		AppLog.logError("config", config);
		saveConfig(keyname, config);
		syncConfig();
		errorMessage = "";

		return true;
	}

	/**
	 * 同步配置到SDK和保存的对应标签上
	 */
	public void syncConfig() {
		// Keys whose stored value is empty are skipped, so the provider keeps its earlier setting
		// for them.
		for(String key:keyMap.keySet()) {
			String value = configStore.getDeviceConfig(key);
			if (!TextUtils.isEmpty(value)) {
				cryptoProvider.setConfig(keyMap.get(key), value);
				WriteSealTipsManager.getInstance().recordTipState(key, value);
			}
		}
	}

	/**
	 * 检查二维码配置格式是否符合要求
	 * @param qrCode 二维码内容
	 * @return 是否以 belrerix-cfg-数字:// 开头
	 */
	public boolean isValidConfig(String qrCode) {
		// find with the ^ anchor requires the fixed cfg prefix, one or more digits and :// at the
		// very start of the text.
		return Pattern.compile("^(netca-cfg-[0-9]+://)").matcher(qrCode).find();
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
