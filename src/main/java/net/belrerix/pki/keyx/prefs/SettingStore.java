/*
 * Wraps the app's "setting" SharedPreferences file with typed getters and setters, one key per
 * setting. Every write goes through edit().apply(), so the in-memory value changes at once and the
 * disk write happens in the background. Getters fall back to fixed defaults when a key was never
 * written: built-in update and stock-config addresses, a 30-minute key cache that is switched on,
 * the float ball on, agreement acceptance false, 0 for the last update time, and empty strings for
 * the other text values.
 */
package net.belrerix.pki.keyx.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SettingStore {
    private final Context context;
    private final SharedPreferences preferences;

    public SettingStore(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
        preferences = context.getSharedPreferences("setting", 0);
    }

    public long getLastUpdateTime() {
        return preferences.getLong("last_update_time", 0);
    }
    public void setLastUpdateTime(long time) {
        preferences.edit().putLong("last_update_time", time).apply();
    }

    /**
     * The update server's address ("update_url"); runs and tests set it to a local server.
     */
    public String getUpdateUrl() {
        return preferences.getString("update_url", "https://service.example/softwaremgr/SoftwareUpdateResponse.servlet");
    }

    public void setLastSelfServiceUrl(String lastSelfServiceUrl) {
        preferences.edit().putString("last_self_service_url", lastSelfServiceUrl).apply();
    }

    /**
     * Does nothing when either dn or config is empty, so an empty config can never overwrite a
     * stored one; each dn gets its own key, for example dn "A1" is stored under
     * "device_config_A1".
     */
    public void setDeviceConfig(String dn, String config) {
        if (TextUtils.isEmpty(dn) || TextUtils.isEmpty(config)) {
            return;
        }
        preferences.edit().putString("device_config_"+dn, config).apply();
    }

    public void setAcceptAgreement(boolean isAcceptAgreement) {
        preferences.edit().putBoolean("is_accept_agreement", isAcceptAgreement).apply();
    }

    public void setMobileKeyCacheTime(long mobileKeyCacheTime) {
        preferences.edit().putLong("mobile_key_cache_time", mobileKeyCacheTime).apply();
    }

    public void setLastOnlineVersion(String version) {
        preferences.edit().putString("last_online_version", version).apply();
    }


    public void setReadPrivacyAgreement(boolean isReadPrivacyAgreement) {
        preferences.edit().putBoolean("is_read_privacy_agreement", isReadPrivacyAgreement).apply();
    }


    public boolean isAcceptAgreement() {
        return preferences.getBoolean("is_accept_agreement", false);
    }

    public String getLastOnlineVersion() {
        return preferences.getString("last_online_version", "");
    }

    /**
     * Like the setter, an empty dn returns "" without a lookup, and a dn with nothing stored also
     * returns "" rather than null.
     */
    public String getDeviceConfig(String dn) {
        if (TextUtils.isEmpty(dn)) {
            return "";
        }
        return preferences.getString("device_config_" + dn, "");
    }

    public void setReadUserAgreement(boolean isReadUserAgreement) {
        preferences.edit().putBoolean("is_read_user_agreement", isReadUserAgreement).apply();
    }

    public long getMobileKeyCacheTime() {
        //默认缓存30分钟
        return preferences.getLong("mobile_key_cache_time", 1800000);
    }

    public void setEnableMobileKeyCache(boolean isEnableMobileKeyCache) {
        preferences.edit().putBoolean("is_enable_mobile_key_cache", isEnableMobileKeyCache).apply();
    }

    public void setEnableFloatBall(boolean isEnableFloatBall) {
        preferences.edit().putBoolean("is_enable_float_ball", isEnableFloatBall).apply();
    }

    public boolean isEnableMobileKeyCache() {
        //默认打开密钥缓存
        return preferences.getBoolean("is_enable_mobile_key_cache", true);
    }

    /**
     * This class has no setter for is_all_pid_cache, so here it is only read, giving false when
     * unset.
     */
    public boolean isAllPidCache() {
        return preferences.getBoolean("is_all_pid_cache", false);
    }

    /** The stock-signing server's sign-area config address ("stock_config_url"). */
    public String getStockConfigUrl() {
        return preferences.getString("stock_config_url", "https://config.example/ValidStock/getSignArea");
    }

    public String getLastSelfServiceUrl() {
        return preferences.getString("last_self_service_url", "");
    }

    public boolean isEnableFloatBall() {
        return preferences.getBoolean("is_enable_float_ball", true);
    }

    /**
     * Returns true only until the first call has run, because each call stores false before
     * returning the value it read.
     */
    public boolean consumeFirstInPdfSign() {
        boolean result = preferences.getBoolean("is_first_in_pdf_sign", true);
        preferences.edit().putBoolean("is_first_in_pdf_sign", false).apply();
        return result;
    }
}
