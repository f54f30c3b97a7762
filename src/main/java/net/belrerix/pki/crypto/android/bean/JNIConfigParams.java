/*
 * Mutable holder of four settings for a natively loaded device, each with a plain getter and
 * setter. Nothing is validated here; type reads 0 and the Strings read null until set.
 */
package net.belrerix.pki.crypto.android.bean;

/**
 * JNI设备参数：设备类型、设备提供者库名及其签名(Base64)、传给提供者的JSON参数
 */
public class JNIConfigParams {
    private int type;
    private String libName;
    private String libSignature;
    /**
     * Stored as unparsed text; this class never reads its JSON.
     */
    private String jsonParams;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLibName() {
        return libName;
    }

    public void setLibName(String libName) {
        this.libName = libName;
    }

    public String getLibSignature() {
        return libSignature;
    }

    public void setLibSignature(String libSignature) {
        this.libSignature = libSignature;
    }

    public String getJsonParams() {
        return jsonParams;
    }

    public void setJsonParams(String jsonParams) {
        this.jsonParams = jsonParams;
    }
}
