/*
 * Mutable holder for one supported-device configuration entry. Nested InitParam and
 * CreateDeviceParam describe static methods by class name, method name and a String parameter.
 * Besides the mode and factory class, the entry has one typed slot per kind of settings
 * (Bluetooth, OTG, SIM, JNI) and a plain String for general settings. Nothing here ties type to
 * the slot that must be filled: an absent slot stays null, an absent int 0 and an absent boolean
 * false.
 */
package net.belrerix.pki.crypto.android.bean;

/**
 * 一个支持的设备配置项，由fastjson从assets/supportivedeviceconfigfile*.json的content数组解析。
 * type选择DeviceSet2的装载方式（JNI、OTG、TF、SIM、NFC、General、Bluetooth），className是按该方式构造的设备工厂类。
 */
public class SupportiveDeviceConfigItem {

    /**
     * 由配置调用的静态方法：类名、方法名和传入的参数
     */
    public static class InitParam {
        /**
         * All three are plain Strings, so the single parameter travels as text whatever its shape.
         */
        private String className;
        private String methodName;
        private String param;

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public String getMethodName() {
            return methodName;
        }

        public void setMethodName(String methodName) {
            this.methodName = methodName;
        }

        public String getParam() {
            return param;
        }

        public void setParam(String param) {
            this.param = param;
        }
    }

    /**
     * 创建设备的静态方法(Context, String, String)，id是DeviceManager2.createDevice所取的设备类型
     */
    public static class CreateDeviceParam extends InitParam {
        /**
         * Stays 0 when not set, and is a separate number from the item's own id field.
         */
        private int id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    private int id;
    private String type;
    private String className;
    /**
     * Reads false when not set, so an entry must set it explicitly to turn it on.
     */
    private boolean usingExtraParams;
    private InitParam initParam;
    /**
     * A subclass of InitParam, so it carries the same className, methodName and param, plus the
     * id.
     */
    private CreateDeviceParam createDeviceParam;
    private BluetoothConfigParams bluetoothParams;
    private OTGConfigParams otgParams;
    private SIMConfigParams simParams;
    private JNIConfigParams jniParams;
    /**
     * Unlike the typed slots above, general settings are kept as raw text and not parsed in this
     * class.
     */
    private String generalParams;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isUsingExtraParams() {
        return usingExtraParams;
    }

    public void setUsingExtraParams(boolean usingExtraParams) {
        this.usingExtraParams = usingExtraParams;
    }

    public InitParam getInitParam() {
        return initParam;
    }

    public void setInitParam(InitParam initParam) {
        this.initParam = initParam;
    }

    public CreateDeviceParam getCreateDeviceParam() {
        return createDeviceParam;
    }

    public void setCreateDeviceParam(CreateDeviceParam createDeviceParam) {
        this.createDeviceParam = createDeviceParam;
    }

    public BluetoothConfigParams getBluetoothParams() {
        return bluetoothParams;
    }

    public void setBluetoothParams(BluetoothConfigParams bluetoothParams) {
        this.bluetoothParams = bluetoothParams;
    }

    public OTGConfigParams getOtgParams() {
        return otgParams;
    }

    public void setOtgParams(OTGConfigParams otgParams) {
        this.otgParams = otgParams;
    }

    public SIMConfigParams getSimParams() {
        return simParams;
    }

    public void setSimParams(SIMConfigParams simParams) {
        this.simParams = simParams;
    }

    public JNIConfigParams getJniParams() {
        return jniParams;
    }

    public void setJniParams(JNIConfigParams jniParams) {
        this.jniParams = jniParams;
    }

    public String getGeneralParams() {
        return generalParams;
    }

    public void setGeneralParams(String generalParams) {
        this.generalParams = generalParams;
    }
}
