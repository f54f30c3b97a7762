/*
 * Finds devices for the requested connection types and collects them into one list of
 * GeneralDevice. getDevices reads the configured device entries from ConfigManager and walks
 * paramMap. For each known type key it calls a load method, which hands every entry to a create
 * method. That create method skips entries of other types and builds the named class by reflection
 * with the constructor signature for its type; the load method then appends whatever getAllDevices
 * returns. The SIM, NFC, JNI and TF paths first call an optional static init method named in the
 * entry. Most failures are logged and stored in lastError rather than thrown, so one broken entry
 * does not stop the rest.
 */
package net.belrerix.pki.crypto.android.device;

import android.content.Context;
import android.nfc.Tag;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.Device;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.bean.BluetoothConfigParams;
import net.belrerix.pki.crypto.android.bean.JNIConfigParams;
import net.belrerix.pki.crypto.android.bean.OTGConfigParams;
import net.belrerix.pki.crypto.android.bean.SIMConfigParams;
import net.belrerix.pki.crypto.android.bean.SupportiveDeviceConfigItem;
import net.belrerix.pki.crypto.android.app.ContextHolder;
import net.belrerix.pki.crypto.android.util.ConfigManager;
import net.belrerix.pki.crypto.android.util.LogUtil2;

/**
 * 设备提供者，在这里查找设备
 */

public class DeviceSet2 {

    /**
     * These strings are the paramMap keys that getDevices accepts. They are also the type names
     * matched, ignoring case, against each config entry's type.
     */
    public static String jniType = "JNI";
    public static String otgType = "OTG";
    public static String tfType = "TF";
    public static String simType = "SIM";
    public static String nfcType = "NFC";
    public static String generalType = "General";
    public static String bluetoothType = "Bluetooth";

    /**
     * Maps a type key to its argument. The value must be a String for JNI, OTG and Bluetooth
     * (parsed as JSON for OTG and Bluetooth) and a Tag for NFC. TF, SIM and General ignore their
     * value.
     */
    private HashMap<String, Object> paramMap = new HashMap<String, Object>();
    /**
     * Message of the most recent failure. Later failures overwrite it, and a successful getDevices
     * does not reset it.
     */
    private String lastError = null;

    // 如果有需要传给SupportedDevice的参数，在这里
    private HashMap<String, String> extraParams = new HashMap<String, String>();

    // 找到的设备集合
    private List<GeneralDevice> devices;

    /**
     * Both maps are copied into this object's own maps, so later puts into the caller's maps are
     * not seen. paramMap must be non-null, while a null extraParams leaves the extra map empty.
     */
    public DeviceSet2(HashMap<String, Object> paramMap, HashMap<String, String> extraParams) {
        this.paramMap.putAll(paramMap);
        this.devices = new ArrayList<GeneralDevice>();

        if (extraParams != null)
            this.extraParams.putAll(extraParams);

    }

    /**
     * 根据蓝牙名称，查找配置项，创建设备
     *
     * @param name 蓝牙名称
     * @param mac  mac地址
     * @param devCfgs 所有的配置项
     * @return 设备列表
     */
    private List<net.belrerix.pki.SupportiveDevice> createBluetoothDevices(String name, String mac, List<SupportiveDeviceConfigItem> devCfgs) {
        List<net.belrerix.pki.SupportiveDevice> result = new ArrayList<>();

        // 名称转大写，配置也转大写
        String upperName = name.toUpperCase();
        for (int i = 0; i < devCfgs.size(); i++) {
            SupportiveDeviceConfigItem cfg = devCfgs.get(i);
            if (cfg.getType().equalsIgnoreCase(bluetoothType)) {

                BluetoothConfigParams params = cfg.getBluetoothParams();
                if (params == null) continue;
                // Matching is a case-insensitive prefix test: a configured name "KEY" matches a
                // device named "Key-01". Every matching Bluetooth entry yields its own instance,
                // built with a (Context, mac, name) constructor.
                String sName = params.getName();
                sName = sName.toUpperCase();

                // 如果名称匹配，则创建SupportiveDevice
                if (upperName.startsWith(sName)) {
                    try {
                        Context context = ContextHolder.getInstance().getAppContext();
                        Class clazz = Class.forName(cfg.getClassName());
                        Constructor constructor = clazz.getConstructor(
                                Context.class, String.class, String.class);

                        Object obj = constructor.newInstance(context, mac, name);
                        result.add((net.belrerix.pki.SupportiveDevice)obj);
                    } catch (Exception e) {
                        // A failing entry is logged and skipped, so the returned list holds only
                        // the entries that were built.
                        e.printStackTrace();
                        LogUtil2.logThrowable("GeneralDeviceSet", e);
                        this.lastError = e.getMessage();
                    }
                }
            }
        }

        return result;
    }

    /**
     * 创建sim卡 设备
     *
     * @param cfg 配置信息
     * @return SupportiveDevice 卡设备类
     */
    @Deprecated
    private net.belrerix.pki.SupportiveDevice createSimDevice(SupportiveDeviceConfigItem cfg) {
        // Only SIM entries that carry SIM parameters are built. Any other entry returns null,
        // which the load loop treats as nothing to add.
        if (!cfg.getType().equalsIgnoreCase(simType))
            return null;

        SIMConfigParams params = cfg.getSimParams();
        if (params == null)
            return null;

        try {

            Context context = ContextHolder.getInstance().getAppContext();
            // The optional init method must have a (Context, String) signature and runs before
            // construction. Its return value is ignored.
            if ((cfg.getInitParam() != null)
                    && (!TextUtils.isEmpty(cfg.getInitParam().getClassName()))
                    && (!TextUtils.isEmpty(cfg.getInitParam().getMethodName()))) {
                Class callClazz = Class.forName(cfg.getInitParam().getClassName());
                Method method = callClazz.getMethod(cfg.getInitParam().getMethodName(),
                        Context.class, String.class);
                // Invoking with a null receiver only works when the init method is static.
                method.invoke(null, context, cfg.getInitParam().getParam());
            }

            Class clazz = Class.forName(cfg.getClassName());
            Constructor constructor = clazz.getConstructor(
                    Context.class, String.class);

            Object obj = constructor.newInstance(context, params.getAppid());
            return (net.belrerix.pki.SupportiveDevice) obj;

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.logThrowable("GeneralDeviceSet", e);
            this.lastError = e.getMessage();
            return null;
        }
    }

    /**
     * 创建NFC 设备
     *
     * @param cfg 配置信息
     * @return SupportiveDevice
     */
    private net.belrerix.pki.SupportiveDevice createNfcDevice(SupportiveDeviceConfigItem cfg, Tag tag) {
        try {
            if (!cfg.getType().equalsIgnoreCase(nfcType))
                return null;

            Context context = ContextHolder.getInstance().getAppContext();
            // 获得构造函数
            Class clazz = Class.forName(cfg.getClassName());
            // The constructor is resolved before the init call, so a class lacking a (Context,
            // Tag) constructor never runs its init method.
            Constructor constructor = clazz.getConstructor(
                    Context.class, Tag.class);

            if ((cfg.getInitParam() != null)
                    && (!TextUtils.isEmpty(cfg.getInitParam().getClassName()))
                    && (!TextUtils.isEmpty(cfg.getInitParam().getMethodName()))) {
                Class callClazz = Class.forName(cfg.getInitParam().getClassName());
                Method method = callClazz.getMethod(cfg.getInitParam().getMethodName(),
                        Context.class, String.class);
                method.invoke(null, context, cfg.getInitParam().getParam());
            }

            // 创建并返回
            Object obj = constructor.newInstance(context, tag);
            return (net.belrerix.pki.SupportiveDevice) obj;

        } catch (Exception e) {
            // Failures here are logged only; lastError is left unchanged.
            e.printStackTrace();
            LogUtil2.logThrowable("GeneralDeviceSet", e);

            return null;
        }
    }

    /**
     * 创建GEnERAL 设备
     *
     * @param cfg 配置信息
     * @return SupportiveDevice
     */
    private net.belrerix.pki.SupportiveDevice createGeneralDevice(SupportiveDeviceConfigItem cfg) {
        try {
            if (!cfg.getType().equalsIgnoreCase(generalType))
                return null;

            Context context = ContextHolder.getInstance().getAppContext();

            Class clazz = Class.forName(cfg.getClassName());

            Constructor constructor;
            Object obj;

            // 如果是要向设备支持类传递参数
            if (cfg.isUsingExtraParams()) {
                // Both branches need a (Context, String) constructor. With extra params, the
                // string comes from extraParams under the entry id as text, so id 7 reads key "7".
                // A missing key passes an empty string.
                constructor = clazz.getConstructor(
                        Context.class, String.class);
                if (extraParams.containsKey("" + cfg.getId())) {
                    obj = constructor.newInstance(context, extraParams.get("" + cfg.getId()));
                } else {
                    obj = constructor.newInstance(context, "");
                }
            } else {
                // 获得构造函数
                constructor = clazz.getConstructor(
                        Context.class, String.class);
                obj = constructor.newInstance(context, cfg.getGeneralParams());
            }

            // A configured class that is not a SupportiveDevice fails this cast and is handled
            // like any other failure: logged, recorded in lastError, and returned as null.
            return (net.belrerix.pki.SupportiveDevice) obj;

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.logThrowable("GeneralDeviceSet", e);
            this.lastError = e.getMessage();
            return null;
        }
    }

    /**
     * 装载GENERAL 设备
     *
     * @param cfg 配置项
     */
    private void loadGeneralDevices(List<SupportiveDeviceConfigItem> cfg) {

        // Every entry is offered, and createGeneralDevice returns null for non-General entries, so
        // only General entries add devices. An exception from one device's getAllDevices is logged
        // and the loop goes on.
        for (int i = 0; i < cfg.size(); i++) {
            SupportiveDeviceConfigItem config = cfg.get(i);

            // 创建所有的指定接口的device,并添加到集合
            net.belrerix.pki.SupportiveDevice dev = this.createGeneralDevice(config);
            if (dev != null) {
                try {
                    List<GeneralDevice> result = dev.getAllDevices();
                    this.devices.addAll(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil2.logThrowable("GeneralDeviceSet", e);
                    this.lastError = e.getMessage();
                }
            }
        }
    }

    /**
     * 装载sim卡
     *
     * @param cfg 配置项
     */
    @Deprecated
    private void loadSimDevices(List<SupportiveDeviceConfigItem> cfg) {

        // This is the same loop as for General entries, with SIM creation, so only SIM entries add
        // devices.
        for (int i = 0; i < cfg.size(); i++) {
            SupportiveDeviceConfigItem config = cfg.get(i);

            // 创建所有的指定接口的device,并添加到集合
            net.belrerix.pki.SupportiveDevice dev = this.createSimDevice(config);
            if (dev != null) {
                try {
                    List<GeneralDevice> result = dev.getAllDevices();
                    this.devices.addAll(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil2.logThrowable("GeneralDeviceSet", e);
                    this.lastError = e.getMessage();
                }
            }
        }
    }

    /**
     * 装载nfc卡
     *
     * @param cfg 配置项
     * @param tag NFC标签
     */
    private void loadNfcDevices(List<SupportiveDeviceConfigItem> cfg, Tag tag) {

        // Every NFC entry receives the same Tag. A getAllDevices failure here is logged without
        // touching lastError.
        for (int i = 0; i < cfg.size(); i++) {
            SupportiveDeviceConfigItem config = cfg.get(i);

            // 创建所有的指定接口的device,并添加到集合
            net.belrerix.pki.SupportiveDevice dev = this.createNfcDevice(config, tag);
            if (dev != null) {
                try {
                    List<GeneralDevice> result = dev.getAllDevices();
                    this.devices.addAll(result);
                } catch (Exception e) {
                    LogUtil2.logThrowable("GeneralDeviceSet", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 装载JNI设备(动态库)
     *
     * @param cfg   所有的配置项
     * @param value JNI参数
     */
    private void loadJniDevices(List<SupportiveDeviceConfigItem> cfg, String value) {

        for (int i = 0; i < cfg.size(); i++) {
            SupportiveDeviceConfigItem config = cfg.get(i);

            // 创建所有的指定接口的设备,并添加到集合
            net.belrerix.pki.SupportiveDevice dev = this.createJniDevice(config, value);
            // The paramMap value reaches createJniDevice as its spec argument.
            if (dev != null) {
                try {
                    List<GeneralDevice> result = dev.getAllDevices();
                    this.devices.addAll(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil2.logThrowable("GeneralDeviceSet", e);
                    this.lastError = e.getMessage();
                }
            }
        }
    }

    /**
     * 装载蓝牙设备
     *
     * @param cfg 配置项
     * @param value JSON字符串，内含蓝牙名称和MAC
     * @throws PkiException
     */
    private void loadBluetoothDevices(List<SupportiveDeviceConfigItem> cfg, String value) throws PkiException {

        // value is JSON whose name and mac fields are read into BluetoothConfigParams. A missing
        // or empty name or mac adds nothing.
        BluetoothConfigParams params = JSON.parseObject(value, BluetoothConfigParams.class);
        if (params == null)
            return;

        String mac = params.getMac();
        String name = params.getName();
        if (TextUtils.isEmpty(mac))
            return;
        if (TextUtils.isEmpty(name))
            return;

        // 根据配置，查找supportedDevice 类
        List<net.belrerix.pki.SupportiveDevice> devSet = this.createBluetoothDevices(name, mac, cfg);
        if (devSet.isEmpty())
            return;

        // 从supportedDevice类，查找所有的GeneralDevice，装进去
        for (net.belrerix.pki.SupportiveDevice device : devSet) {

            // getAllDevices runs outside any try here. A PkiException it throws leaves getDevices,
            // and any paramMap entries not yet visited are skipped.
            List<GeneralDevice> result = device.getAllDevices();
            this.devices.addAll(result);
        }

        return;
    }


    /**
     * Returns the same internal list each time and clears it at the start of every call. A list
     * kept from an earlier call therefore changes when getDevices runs again.
     */
    public List<GeneralDevice> getDevices() throws PkiException {
        // 在这里，开始创建设备
        this.devices.clear();

        List<SupportiveDeviceConfigItem> cfg = ConfigManager.getInstance().getSupportiveDevices();
        // With no config entries, the empty list is returned and lastError gets a message.
        if (cfg.size() == 0) {
            LogUtil2.logInfo("GeneralDeviceSet", "没有找到有效的配置项");
            this.lastError = "@没有找到有效的配置项";
            return this.devices;
        }

        // 遍历所有应支持的设备
        for (Map.Entry<String, Object> entry : this.paramMap.entrySet()) {
            String type = entry.getKey();
            Object objValue = entry.getValue();

            // The casts require a String for JNI, OTG and Bluetooth values and a Tag for NFC. A
            // value of any other class throws ClassCastException out of this method.
            if (jniType.equalsIgnoreCase(type)) {
                this.loadJniDevices(cfg, (String) objValue);
            } else if (otgType.equalsIgnoreCase(type)) {
                this.loadOtgDevices(cfg, (String) objValue);
            } else if (tfType.equalsIgnoreCase(type)) {
                this.loadTfDevices(cfg);
            } else if (bluetoothType.equalsIgnoreCase(type)) {
                this.loadBluetoothDevices(cfg, (String) objValue);
            } else if (simType.equalsIgnoreCase(type)) {
                this.loadSimDevices(cfg);
            } else if (generalType.equalsIgnoreCase(type)) {
                this.loadGeneralDevices(cfg);
            } else if (nfcType.equalsIgnoreCase(type)) {
                this.loadNfcDevices(cfg, (Tag) objValue);
            }
        }

        return this.devices;
    }

    /**
     * 查找对应VID ，PID的类并创建
     *
     * @param vid VID
     * @param pid PID
     * @param cfg 所有的配置项
     * @return SupportedDevice (如果没有找到，返回null)
     */
    protected net.belrerix.pki.SupportiveDevice findOtgDevice(int vid, int pid, List<SupportiveDeviceConfigItem> cfg) {

        // Returns the instance for the first OTG entry whose vid and pid both equal the request,
        // built with a (Context, int, int) constructor. If that construction fails it returns null
        // without trying later entries, and OTG entries without params are passed over.
        for (int i = 0; i < cfg.size(); i++) {
            SupportiveDeviceConfigItem item = cfg.get(i);
            if (!item.getType().equalsIgnoreCase(otgType))
                continue;

            OTGConfigParams params = item.getOtgParams();
            if (params != null) {
                int v = params.getVid();
                int p = params.getPid();

                if ((vid == v) && (pid == p)) {
                    try {

                        Context context = ContextHolder.getInstance().getAppContext();

                        Class clazz = Class.forName(item.getClassName());
                        Constructor constructor = clazz.getConstructor(Context.class, int.class, int.class);

                        Object obj = constructor.newInstance(context, vid, pid);
                        return (net.belrerix.pki.SupportiveDevice) obj;

                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil2.logThrowable("GeneralDeviceSet", e);
                        this.lastError = e.getMessage();
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 创建一个JNI 设备
     *
     * @param cfg  配置项
     * @param spec JNI参数
     * @return SupportedDevice
     */
    protected net.belrerix.pki.SupportiveDevice createJniDevice(SupportiveDeviceConfigItem cfg, String spec) {
        try {
            if (!cfg.getType().equalsIgnoreCase(jniType))
                return null;

            Context context = ContextHolder.getInstance().getAppContext();
            // 获得构造函数
            Class clazz = Class.forName(cfg.getClassName());
            // The class needs a (Context, int, String, String, String) constructor. It is filled
            // from the JNI type, library name, library signature and JSON parameters.
            Constructor constructor = clazz.getConstructor(Context.class, int.class, String.class, String.class, String.class);

            // 获得配置参数
            String dllParam = "";
            JNIConfigParams params = cfg.getJniParams();
            // When an init method is configured, its String result becomes dllParam. With extra
            // params, the method gets the extraParams value keyed by the JNI type as text; for
            // example, type 2 reads key "2". A missing key skips this entry by returning null.
            // Without extra params, the method gets the entry's own init parameter.
            if ((cfg.getInitParam() != null)
                    && (!TextUtils.isEmpty(cfg.getInitParam().getClassName()))
                    && (!TextUtils.isEmpty(cfg.getInitParam().getMethodName()))) {

                // 如果使用了额外的参数,则需要在initParam的init里面使用额外参数
                if (cfg.isUsingExtraParams()) {

                    // 从额外参数中,根据类型取出对应设备的参数
                    if (extraParams.containsKey("" + cfg.getJniParams().getType())) {
                        Class callClazz = Class.forName(cfg.getInitParam().getClassName());
                        Method method = callClazz.getMethod(cfg.getInitParam().getMethodName(), Context.class, String.class);
                        dllParam = (String) method.invoke(null, context, extraParams.get("" + cfg.getJniParams().getType()));
                    } else {
                        // 额外参数中没有对应项,跳过该设备
                        return null;
                    }

                } else {

                    // 普通方式获取初始化参数
                    Class callClazz = Class.forName(cfg.getInitParam().getClassName());
                    Method method = callClazz.getMethod(cfg.getInitParam().getMethodName(), Context.class, String.class);
                    dllParam = (String) method.invoke(null, context, cfg.getInitParam().getParam());
                }
            }

            // A non-empty init result is registered with Device.setInitString for this JNI type
            // before the constructor runs. An entry without JNI parameters yields no device.
            if (params != null) {

                if (!TextUtils.isEmpty(dllParam))
                    Device.setInitString(params.getType(), dllParam);

                Object obj = constructor.newInstance(context, params.getType(), params.getLibName(), params.getLibSignature(), params.getJsonParams());
                return (net.belrerix.pki.SupportiveDevice) obj;
            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.logThrowable("GeneralDeviceSet", e);
            this.lastError = e.getMessage();
            return null;
        }
    }

    /**
     * 创建TF卡SupportedDevice
     *
     * @param cfg 配置项
     * @return SupportedDevice
     */
    private net.belrerix.pki.SupportiveDevice createTfDevice(SupportiveDeviceConfigItem cfg) {
        try {
            if (!cfg.getType().equalsIgnoreCase(tfType))
                return null;

            Context context = ContextHolder.getInstance().getAppContext();
            // 获得构造函数
            Class clazz = Class.forName(cfg.getClassName());
            // A (Context) constructor is required, and the init method's result is ignored.
            Constructor constructor = clazz.getConstructor(Context.class);

            if ((cfg.getInitParam() != null)
                    && (!TextUtils.isEmpty(cfg.getInitParam().getClassName()))
                    && (!TextUtils.isEmpty(cfg.getInitParam().getMethodName()))) {
                Class callClazz = Class.forName(cfg.getInitParam().getClassName());
                Method method = callClazz.getMethod(cfg.getInitParam().getMethodName(),
                        Context.class, String.class);
                method.invoke(null, context, cfg.getInitParam().getParam());
            }

            // 创建并返回
            Object obj = constructor.newInstance(context);
            return (net.belrerix.pki.SupportiveDevice) obj;

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.logThrowable("GeneralDeviceSet", e);
            this.lastError = e.getMessage();
            return null;
        }
    }

    /**
     * 查找所有TF卡，形成GeneralDevice的集合
     *
     * @param cfg 配置项
     */
    private void loadTfDevices(List<SupportiveDeviceConfigItem> cfg) {

        // Every entry is offered as in the other loops, and only TF entries produce devices.
        for (int i = 0; i < cfg.size(); i++) {
            SupportiveDeviceConfigItem config = cfg.get(i);

            // 创建所有的指定接口的device,并添加到集合
            net.belrerix.pki.SupportiveDevice dev = this.createTfDevice(config);
            if (dev != null) {
                try {
                    List<GeneralDevice> result = dev.getAllDevices();
                    this.devices.addAll(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil2.logThrowable("GeneralDeviceSet", e);
                    this.lastError = e.getMessage();
                }
            }
        }
    }

    /**
     * 根据配置，创建device并添加到devList中
     *
     * @param cfg cfg配置
     * @param value OTG配置JSON字符串,包含VID,PID
     */
    private void loadOtgDevices(List<SupportiveDeviceConfigItem> cfg, String value) {

        OTGConfigParams params = JSON.parseObject(value, OTGConfigParams.class);
        if (params == null) {
            return;
        }

        int vid = params.getVid();
        int pid = params.getPid();

        // A vid or pid of 0 adds nothing; for example, {"vid":4660,"pid":0} is skipped before any
        // entry is looked up.
        if ((vid == 0) || (pid == 0)) {

            return;
        }

        // 从SuppertiveDevice中，创建对应vid pid 的类
        net.belrerix.pki.SupportiveDevice dev = findOtgDevice(vid, pid, cfg);
        // At most one supporting class is used: the first matching entry that findOtgDevice finds.
        if (dev == null)
            return;

        // 从Supportivedevice类中，查找当前设备下的所有Device
        try {
            List<GeneralDevice> result = dev.getAllDevices();
            this.devices.addAll(result);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.logThrowable("GeneralDeviceSet", e);
            this.lastError = e.getMessage();
        }
    }

}
