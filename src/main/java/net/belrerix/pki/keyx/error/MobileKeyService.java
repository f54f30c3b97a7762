/*
 * Turns mobile-key request models into calls on crypto devices, and wraps each outcome in a
 * response model with a numeric status. Every public method builds a device id by joining the
 * request's type and serial with "#" and finds the device through getKeyDevice. It runs one device
 * operation and overwrites the starting status of 1 when something fails. The status is -9 for a
 * null request, -25 when no device is found, -5 for a rejected PIN, the leading number of
 * ErrorMessages.describeException for a PkiException, and 0 for any other exception. createData,
 * deleteData, writeData, decrypt and sign get a PIN from the shared static sessions cache or from
 * a user prompt; the other methods take any PIN from the request or need none.
 */
package net.belrerix.pki.keyx.error;

import android.app.Application;
import android.content.ContextWrapper;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DataDevice;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.SignOperator;
import net.belrerix.pki.crypto.service.PasswordPrompt;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.bean.mobilekey.ChangePwdReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.CreateDataReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.DataLengthRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.DataReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.EmptyKeyRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.EnumDevicesRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.GetPwdRetryNumReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.KeyPairDecryptReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.KeyPairDecryptRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.KeyPairSignReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.KeyPairSignRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.MobileGetCertsReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.MobileGetCertsRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.ReadDataReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.ReadDataRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.RetryNumRespModel;
import net.belrerix.pki.keyx.bean.mobilekey.VerifyPwdReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.WriteDataReqModel;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileChangePwdReq;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileCreateDataReq;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileDataLengthResp;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileDataReq;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileDecryptReq;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileDecryptResp;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileDevice;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileDevices;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileGetCertsReq;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileGetCertsResp;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileKeyPair;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileReadDataReq;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileReadDataResp;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileRetryNumResp;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileRetryNumberReq;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileSignReq;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileSignResp;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileVerifyPwdReq;
import net.belrerix.pki.keyx.bean.mobilekey.inner.MobileWriteDataReq;
import net.belrerix.pki.keyx.connection.DeadlineLabel;
import net.belrerix.pki.keyx.prefs.SettingStore;

/**
 * Static-only service, so all callers share the one sessions map and no instance is ever needed.
 */
public class MobileKeyService {
    // Cached PINs, keyed by "<device id>_<caller pid>" (pid "0" when shared across callers)
    public static HashMap<String, DeadlineLabel> sessions = new HashMap<String, DeadlineLabel>();

    /**
     * Returns null instead of throwing when the device manager lookup fails, so callers see both
     * "not found" and a lookup error as a null device and report -25.
     */
    public static Device2 getKeyDevice(String deviceid) {
        Device2 dev = null;
        try {
            dev = BelrerixApplication.getInstance().getCryptoService().getDeviceManager().getDeviceById(deviceid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dev;
    }

    /**
     * Creates a data object on a DataDevice, after a PIN has been taken from the cache or from the
     * user.
     */
    public static EmptyKeyRespModel createData(CreateDataReqModel reqParam) {
        EmptyKeyRespModel resp = new EmptyKeyRespModel();
        // A missing wrapper or missing params is rejected before any device or UI work is done.
        if (reqParam == null || reqParam.getParams() == null) {
            resp.setStatus(-9);
            return resp;
        }
        // Success is the default, so any path below that does not set a status returns 1.
        resp.setStatus(1);

        MobileCreateDataReq req = reqParam.getParams();
        // Device ids take the form "<type>#<sn>"; for example, type 3 and serial "A1" give "3#A1",
        // the same form enumDevices splits apart.
        String deviceid = req.getType()+"#"+ req.getSn();
        Device2 device = getKeyDevice(deviceid);

        // The current activity is used to host the PIN prompt when there is one; otherwise the
        // Application object stands in.
        ContextWrapper context = BelrerixApplication.getInstance().getCurrentActivity();
        if (context==null)
            context=BelrerixApplication.getInstance();
        // The overlay check runs only when the Application is the prompt's context and the API
        // level is M or later; a missing permission returns -9 before any PIN is asked for.
        if (context instanceof Application && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                resp.setStatus(-9);
                return resp;
            }
        }

        // Cache settings are read from the same context that will host the prompt.
        SettingStore settings = new SettingStore(context);
        long mobileKeyCacheTime = settings.getMobileKeyCacheTime();
        boolean isEnableMobileKeyCache = settings.isEnableMobileKeyCache();
        boolean isAllPidCache = settings.isAllPidCache();
        try {
            if (device != null) {
                // For createData the device type is checked before the PIN step, so a device that
                // is not a DataDevice never triggers a prompt.
                if (!(device instanceof DataDevice)) {
                    resp.setStatus(-9);
                    return resp;
                }
                String pid = ""+req.getPID();
                // With the all-PID setting on, every caller shares the key "<device id>_0";
                // otherwise each caller PID gets its own entry, e.g. "3#A1_1234".
                String key = deviceid + "_" + (isAllPidCache ? "0" : pid);
                DeadlineLabel deadline = sessions.get(key);
                long now = System.currentTimeMillis();
                // Sliding-window reuse: with a cache time of 300000 ms and a last use at 1000000,
                // a call at 1200000 gives 200000 < 300000, so the entry is reused and its
                // last-used time moves to 1200000, which extends its life.
                if (isEnableMobileKeyCache && deadline != null && now - deadline.getLastUsedTime() < mobileKeyCacheTime) {
                    deadline.getPassword();
                    deadline.setLastUsedTime(now);
                } else {
                    // Cache miss, disabled cache or expired entry: the user is prompted, and an
                    // empty answer is treated as a cancel and thrown as a PkiException.
                    String pin = new PasswordPrompt(context, null, device).askCertificatePassword();
                    if (TextUtils.isEmpty(pin)) {
                        throw new PkiException("用户取消");
                    }
                    // The new PIN is stored even when caching is disabled, which replaces any
                    // older entry for the same key.
                    sessions.put(key, new DeadlineLabel(now, pin));
                }

                ((DataDevice) device).createData(req.getDataid(), req.getMode(), req.getLength());
            } else {
                resp.setStatus(-25);
            }
        } catch (PkiException e) {
            e.printStackTrace();
            // describeException is expected to return text whose first tab-separated field is an
            // integer; for example, "-3\t..." becomes status -3. A first field that is not a
            // number throws NumberFormatException out of this handler.
            resp.setStatus(Integer.parseInt(ErrorMessages.describeException(e).split("\t")[0]));
        } catch (Exception e) {
            e.printStackTrace();
            // Any non-PKI failure, including a runtime error in the device call, is reported as
            // status 0.
            resp.setStatus(0);
        }
        return resp;
    }

    /**
     * Deletes a data object after the same context, overlay and PIN steps as createData.
     */
    public static EmptyKeyRespModel deleteData(DataReqModel reqParam) {
        EmptyKeyRespModel resp = new EmptyKeyRespModel();
        if (reqParam == null || reqParam.getParams() == null) {
            resp.setStatus(-9);
            return resp;
        }
        resp.setStatus(1);

        MobileDataReq req = reqParam.getParams();
        String deviceid = req.getType()+"#"+ req.getSn();
        Device2 device = getKeyDevice(deviceid);

        ContextWrapper context = BelrerixApplication.getInstance().getCurrentActivity();
        if (context==null)
            context=BelrerixApplication.getInstance();
        if (context instanceof Application && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                resp.setStatus(-9);
                return resp;
            }
        }

        SettingStore settings = new SettingStore(context);
        long mobileKeyCacheTime = settings.getMobileKeyCacheTime();
        boolean isEnableMobileKeyCache = settings.isEnableMobileKeyCache();
        boolean isAllPidCache = settings.isAllPidCache();
        try {
            if (device != null) {
                String pid = ""+req.getPID();
                String key = deviceid + "_" + (isAllPidCache ? "0" : pid);
                DeadlineLabel deadline = sessions.get(key);
                long now = System.currentTimeMillis();
                if (isEnableMobileKeyCache && deadline != null && now - deadline.getLastUsedTime() < mobileKeyCacheTime) {
                    deadline.getPassword();
                    deadline.setLastUsedTime(now);
                } else {
                    String pin = new PasswordPrompt(context, null, device).askCertificatePassword();
                    if (TextUtils.isEmpty(pin)) {
                        throw new PkiException("用户取消");
                    }
                    sessions.put(key, new DeadlineLabel(now, pin));
                }
                // Here the DataDevice check comes after the PIN step, so a non-data device may
                // still prompt and cache a PIN before returning -9.
                if (!(device instanceof DataDevice)) {
                    resp.setStatus(-9);
                    return resp;
                }
                ((DataDevice) device).deleteData(req.getDataid());
            } else {
                resp.setStatus(-25);
            }
        } catch (PkiException e) {
            e.printStackTrace();
            resp.setStatus(Integer.parseInt(ErrorMessages.describeException(e).split("\t")[0]));
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(0);
        }
        return resp;
    }

    /**
     * Writes hex-encoded bytes into a data object at the given offset, after the same PIN steps as
     * createData.
     */
    public static EmptyKeyRespModel writeData(WriteDataReqModel reqParam) {
        EmptyKeyRespModel resp = new EmptyKeyRespModel();
        if (reqParam == null || reqParam.getParams() == null) {
            resp.setStatus(-9);
            return resp;
        }
        resp.setStatus(1);

        MobileWriteDataReq req = reqParam.getParams();
        String deviceid = req.getType()+"#"+ req.getSn();
        Device2 device = getKeyDevice(deviceid);

        ContextWrapper context = BelrerixApplication.getInstance().getCurrentActivity();
        if (context==null)
            context=BelrerixApplication.getInstance();
        if (context instanceof Application && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                resp.setStatus(-9);
                return resp;
            }
        }

        SettingStore settings = new SettingStore(context);
        long mobileKeyCacheTime = settings.getMobileKeyCacheTime();
        boolean isEnableMobileKeyCache = settings.isEnableMobileKeyCache();
        boolean isAllPidCache = settings.isAllPidCache();

        try {
            if (device != null) {
                String pid = ""+req.getPID();
                String key = deviceid + "_" + (isAllPidCache ? "0" : pid);
                DeadlineLabel deadline = sessions.get(key);
                long now = System.currentTimeMillis();
                if (isEnableMobileKeyCache && deadline != null && now - deadline.getLastUsedTime() < mobileKeyCacheTime) {
                    deadline.getPassword();
                    deadline.setLastUsedTime(now);
                } else {
                    String pin = new PasswordPrompt(context, null, device).askCertificatePassword();
                    if (TextUtils.isEmpty(pin)) {
                        throw new PkiException("用户取消");
                    }
                    sessions.put(key, new DeadlineLabel(now, pin));
                }
                // As in deleteData, the type check follows the PIN step; the request's data string
                // is hex-decoded only after it passes.
                if (!(device instanceof DataDevice)) {
                    resp.setStatus(-9);
                    return resp;
                }
                ((DataDevice) device).writeData(req.getDataid(), req.getOffset(), Hex.decode(req.getData()));
            } else {
                resp.setStatus(-25);
            }
        } catch (PkiException e) {
            e.printStackTrace();
            resp.setStatus(Integer.parseInt(ErrorMessages.describeException(e).split("\t")[0]));
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(0);
        }
        return resp;
    }

    /**
     * Lists every device with its key pairs, keeping only key pairs that have at least one
     * certificate. Errors are swallowed per device, so one bad device drops out of the list
     * without failing the whole call.
     */
    public static EnumDevicesRespModel enumDevices() {
        EnumDevicesRespModel resp = new EnumDevicesRespModel();
        resp.setStatus(1);
        MobileDevices devices = new MobileDevices();
        List<MobileDevice> deviceList = new ArrayList<MobileDevice>();
        List<Device2> list = null;
        try {
            // If the device manager cannot be reached, the list stays null and the response
            // carries an empty device list with status 1.
            list = BelrerixApplication.getInstance().getCryptoService().getDeviceManager().getDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list != null) {
            for (Device2 device : list) {
                try {
                    MobileDevice devItem = new MobileDevice();
                    String id = device.getId();
                    // Ids without exactly one "#" are skipped silently.
                    String[] tag = id.split("#");
                    if (tag.length == 2) {
                        devItem.setSn(tag[1]);
                        // A non-numeric type part throws here and is caught by the per-device
                        // handler, which drops that device.
                        devItem.setType(Integer.parseInt(tag[0]));
                        devItem.setLabel(device.getTypeName());
                        List<String> keypairs = device.getKeyPairNames();
                        List<MobileKeyPair> keyPairList = new ArrayList<MobileKeyPair>();
                        if (keypairs != null && !keypairs.isEmpty()) {
                            for (String keypair : keypairs) {
                                // -1 is kept when none of the pair's certificates has either usage
                                // bit tested below.
                                int usage = -1;
                                MobileKeyPair keyPair = new MobileKeyPair();
                                keyPair.setLabel(keypair);
                                List<Certificate> certs = device.getCerts(keypair);
                                if (certs != null && !certs.isEmpty()) {
                                    for (Certificate cert : certs) {
                                        int u = cert.getKeyUsage();
                                        // Usage bit 1 maps to type 2 and bit 8 to type 1, with bit
                                        // 1 winning when both are set. Each certificate overwrites
                                        // the value, so the last certificate with either bit
                                        // decides: usages 0x08 then 0x01 give 1, then 2.
                                        if ((u & 1) > 0)
                                            usage = 2;
                                        else if ((u & 8) > 0)
                                            usage = 1;
                                        // Each certificate is freed right after its usage is read,
                                        // since only the derived type is kept.
                                        cert.free();
                                    }
                                    // Algorithm and curve are always reported as -1 and the public
                                    // key as empty; only label and type carry device data.
                                    keyPair.setAlgo(-1);
                                    keyPair.setCurve(-1);
                                    keyPair.setType(usage);
                                    keyPair.setPublickey("");
                                    // Key pairs with a null or empty certificate list are never
                                    // added.
                                    keyPairList.add(keyPair);
                                }
                            }
                        }
                        devItem.setKeypairs(keyPairList);
                        deviceList.add(devItem);
                    }
                } catch (Exception e) {
                    // Covers parsing errors as well as failures in getKeyPairNames or getCerts for
                    // this device.
                    e.printStackTrace();
                }
            }
        }
        devices.setDevices(deviceList);
        resp.setParams(devices);
        return resp;
    }

    /**
     * Decrypts hex ciphertext with the named key, verifying the PIN on the device before use, and
     * returns the plaintext as hex.
     */
    public static KeyPairDecryptRespModel decrypt(KeyPairDecryptReqModel reqParam) {
        KeyPairDecryptRespModel resp = new KeyPairDecryptRespModel();
        if (reqParam == null || reqParam.getParams() == null) {
            resp.setStatus(-9);
            return resp;
        }
        resp.setStatus(1);
        MobileDecryptReq req = reqParam.getParams();
        MobileDecryptResp result = new MobileDecryptResp();
        String deviceid = req.getType()+"#"+ req.getSn();
        Device2 device = getKeyDevice(deviceid);

        ContextWrapper context = BelrerixApplication.getInstance().getCurrentActivity();
        if (context==null)
            context=BelrerixApplication.getInstance();
        if (context instanceof Application && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                resp.setStatus(-9);
                return resp;
            }
        }

        SettingStore settings = new SettingStore(context);
        long mobileKeyCacheTime = settings.getMobileKeyCacheTime();
        boolean isEnableMobileKeyCache = settings.isEnableMobileKeyCache();
        boolean isAllPidCache = settings.isAllPidCache();

        try {
            // The ciphertext is decoded before the device check, so malformed hex is reported
            // through the exception handlers even when the device is missing.
            byte[] input = Hex.decode(req.getCipher());
            if (device != null) {
                String pin = null;
                String pid = ""+req.getPID();
                String key = deviceid + "_" + (isAllPidCache ? "0" : pid);
                DeadlineLabel deadline = sessions.get(key);
                long now = System.currentTimeMillis();
                // Same cache rule as createData, but here the cached PIN is actually passed on to
                // the device.
                if (isEnableMobileKeyCache && deadline != null && now - deadline.getLastUsedTime() < mobileKeyCacheTime) {
                    pin = deadline.getPassword();
                    deadline.setLastUsedTime(now);
                } else {
                    pin = new PasswordPrompt(context, null, device).askCertificatePassword();
                    if (TextUtils.isEmpty(pin)) {
                        throw new PkiException("用户取消");
                    }
                    sessions.put(key, new DeadlineLabel(now, pin));
                }
                // Every PIN, cached or freshly typed, is checked on the device first; a rejection
                // evicts the entry so the next call prompts again, and returns -5.
                if (!device.verifyPin(pin)) {
                    sessions.remove(key);
                    resp.setStatus(-5);
                    return resp;
                }
                // The PIN is passed again to decrypt along with the key label and algorithm from
                // the request.
                byte[] plain = device.decrypt(pin, req.getKeylabel(), req.getAlgo(), input);
                String text = Hex.encode(true, plain);
                result.setClear(text);
                resp.setParams(result);
            } else {
                resp.setStatus(-25);
            }
        } catch (PkiException e) {
            e.printStackTrace();
            resp.setStatus(Integer.parseInt(ErrorMessages.describeException(e).split("\t")[0]));
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(0);
        }

        return resp;
    }

    /**
     * Signs a hex-encoded hash with the first certificate of the named key pair and returns the
     * signature as hex.
     */
    public static KeyPairSignRespModel sign(KeyPairSignReqModel reqParam) {
        KeyPairSignRespModel resp = new KeyPairSignRespModel();
        if (reqParam == null || reqParam.getParams() == null) {
            resp.setStatus(-9);
            return resp;
        }
        resp.setStatus(1);
        MobileSignReq req = reqParam.getParams();
        MobileSignResp result = new MobileSignResp();
        String deviceid = req.getType()+"#"+ req.getSn();
        Device2 device = getKeyDevice(deviceid);

        // Unlike the other PIN methods, settings are always read through the Application rather
        // than the prompt context.
        SettingStore settings = new SettingStore(BelrerixApplication.getInstance());
        long mobileKeyCacheTime = settings.getMobileKeyCacheTime();
        boolean isEnableMobileKeyCache = settings.isEnableMobileKeyCache();
        boolean isAllPidCache = settings.isAllPidCache();

        ContextWrapper context = BelrerixApplication.getInstance().getCurrentActivity();
        if (context==null)
            context=BelrerixApplication.getInstance();
        if (context instanceof Application && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context) ) {
                resp.setStatus(-9);
                return resp;
            }
        }
        List<Certificate> certs = null;
        try {
            byte[] tbs = Hex.decode(req.getTbs());
            if (device != null) {
                // Certificates are fetched before any PIN work, so a key label with no
                // certificates gives status 0 without prompting.
                certs = device.getCerts(req.getKeylabel());
                if (certs != null && !certs.isEmpty()) {
                    String pin = null;
                    String pid = ""+req.getPID();
                    String key = deviceid + "_" + (isAllPidCache ? "0" : pid);
                    DeadlineLabel deadline = sessions.get(key);
                    long now = System.currentTimeMillis();
                    if (isEnableMobileKeyCache && deadline != null && now - deadline.getLastUsedTime() < mobileKeyCacheTime) {
                        pin = deadline.getPassword();
                        deadline.setLastUsedTime(now);
                    } else {
                        pin = new PasswordPrompt(context, null, device).askCertificatePassword();
                        if (TextUtils.isEmpty(pin)) {
                            throw new PkiException("用户取消");
                        }
                        sessions.put(key, new DeadlineLabel(now, pin));
                    }
                    if (!device.verifyPin(pin)) {
                        sessions.remove(key);
                        resp.setStatus(-5);
                        return resp;
                    }
                    SignOperator op = BelrerixApplication.getInstance().getCryptoService().getSignOperator();
                    // Only the first certificate is used; the PIN and requested algorithm go with
                    // it to the shared sign operator.
                    op.setCertificate(req.getAlgo(), certs.get(0), pin);

                    // The input is treated as an already computed hash and signed as given.
                    byte[] signature = op.signHash(tbs);
                    String signvalue = Hex.encode(true, signature);
                    result.setSign(signvalue);
                    resp.setParams(result);
                } else {
                    resp.setStatus(0);
                }
            } else {
                resp.setStatus(-25);
            }
        } catch (PkiException e) {
            e.printStackTrace();
            resp.setStatus(Integer.parseInt(ErrorMessages.describeException(e).split("\t")[0]));
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(0);
        } finally {
            // The finally block frees every certificate fetched, on success, early return or
            // exception alike.
            if (certs != null) {
                for (Certificate cert : certs) {
                    cert.free();
                }
            }
        }
        return resp;
    }

    /**
     * Returns each certificate under the key label as DER bytes in hex; no PIN is needed.
     */
    public static MobileGetCertsRespModel getCertificates(MobileGetCertsReqModel reqParam) {
        MobileGetCertsRespModel resp = new MobileGetCertsRespModel();
        if (reqParam == null || reqParam.getParams() == null) {
            resp.setStatus(-9);
            return resp;
        }
        resp.setStatus(1);

        MobileGetCertsReq req = reqParam.getParams();
        MobileGetCertsResp result = new MobileGetCertsResp();

        Device2 device = getKeyDevice(req.getType()+"#"+ req.getSn());
        if (device != null) {
            try {
                // A null certificate list gives an empty result list with status 1.
                List<Certificate> certs = device.getCerts(req.getKeylabel());
                List<String> certList = new ArrayList<String>();
                if (certs != null) {
                    for (Certificate cert : certs) {
                        // Each certificate is encoded before it is freed.
                        certList.add(Hex.encode(true, cert.derEncode()));
                        cert.free();
                    }
                }
                result.setCerts(certList);
                resp.setParams(result);
            } catch (PkiException e) {
                e.printStackTrace();
                resp.setStatus(Integer.parseInt(ErrorMessages.describeException(e).split("\t")[0]));
            } catch (Exception e) {
                e.printStackTrace();
                resp.setStatus(0);
            }
        } else {
            resp.setStatus(-25);
        }
        return resp;
    }

    /**
     * Reads a slice of a data object into a new buffer of the requested length; no PIN is asked
     * for.
     */
    public static ReadDataRespModel readData(ReadDataReqModel reqParam) {
        ReadDataRespModel resp = new ReadDataRespModel();
        if (reqParam == null || reqParam.getParams() == null) {
            resp.setStatus(-9);
            return resp;
        }
        resp.setStatus(1);

        MobileReadDataReq req = reqParam.getParams();
        MobileReadDataResp result = new MobileReadDataResp();
        Device2 device = getKeyDevice(req.getType()+"#"+ req.getSn());
        try {
            if (device != null) {
                // A negative length throws here and ends as status 0.
                byte[] data = new byte[req.getLength()];
                // The whole buffer, from index 0 for req.getLength() bytes, is filled from the
                // data object starting at the request's offset.
                device.readData(req.getDataid(), req.getOffset(), data, 0, req.getLength());
                result.setData(Hex.encode(true, data));
                resp.setParams(result);
            } else {
                resp.setStatus(-25);
            }
        } catch (PkiException e) {
            e.printStackTrace();
            resp.setStatus(Integer.parseInt(ErrorMessages.describeException(e).split("\t")[0]));
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(0);
        }
        return resp;
    }

    /**
     * Changes the device PIN with the old and new values from the request, with no prompt and no
     * use of the session cache.
     */
    public static RetryNumRespModel changePassword(ChangePwdReqModel reqParam) {
        RetryNumRespModel resp = new RetryNumRespModel();
        if (reqParam == null || reqParam.getParams() == null) {
            resp.setStatus(-9);
            return resp;
        }
        resp.setStatus(1);
        MobileChangePwdReq req = reqParam.getParams();
        MobileRetryNumResp result = new MobileRetryNumResp();
        Device2 device = getKeyDevice(req.getType()+"#"+ req.getSn());
        try {
            if (device != null) {

                // On success the retry number is reported as 0.
                if (device.changePin(req.getOldpwd(), req.getNewpwd())) {
                    result.setRetrynum(0);
                } else {
                    // On failure the remaining retry count is read back from the device and
                    // returned with status -5.
                    result.setRetrynum(device.getPinRetryNumber());
                    resp.setStatus(-5);
                }
                resp.setParams(result);
            } else {
                resp.setStatus(-25);
            }
        } catch (PkiException e) {
            e.printStackTrace();
            resp.setStatus(Integer.parseInt(ErrorMessages.describeException(e).split("\t")[0]));
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(0);
        }
        return resp;
    }

    /**
     * Reports the device's remaining PIN retry count without verifying anything.
     */
    public static RetryNumRespModel getRetryNum(GetPwdRetryNumReqModel reqParam) {
        RetryNumRespModel resp = new RetryNumRespModel();
        if (reqParam == null || reqParam.getParams() == null) {
            resp.setStatus(-9);
            return resp;
        }
        resp.setStatus(1);
        MobileRetryNumberReq req = reqParam.getParams();
        MobileRetryNumResp retryNum = new MobileRetryNumResp();

        Device2 device = getKeyDevice(req.getType()+"#"+ req.getSn());
        try {
            if (device != null) {
                int retryNumber = device.getPinRetryNumber();
                retryNum.setRetrynum(retryNumber);
                resp.setParams(retryNum);
            } else {
                resp.setStatus(-25);
            }
        } catch (PkiException e) {
            e.printStackTrace();
            resp.setStatus(Integer.parseInt(ErrorMessages.describeException(e).split("\t")[0]));
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(0);
        }
        return resp;
    }

    /**
     * Checks a PIN given in the request directly against the device, bypassing the prompt and the
     * cache.
     */
    public static RetryNumRespModel verifyPassword(VerifyPwdReqModel reqParam) {
        RetryNumRespModel resp = new RetryNumRespModel();
        if (reqParam == null || reqParam.getParams() == null) {
            resp.setStatus(-9);
            return resp;
        }
        resp.setStatus(1);
        MobileVerifyPwdReq req = reqParam.getParams();
        MobileRetryNumResp result = new MobileRetryNumResp();
        Device2 device = getKeyDevice(req.getType()+"#"+ req.getSn());
        try {
            if (device != null) {
                // Success returns the current retry count read after verification.
                if (device.verifyPin(req.getPwd())) {
                    result.setRetrynum(device.getPinRetryNumber());
                } else {
                    // Failure reports a retry number of 0 with status -5, unlike changePassword,
                    // which reads the real count on failure.
                    result.setRetrynum(0);
                    resp.setStatus(-5);
                }
                resp.setParams(result);
            } else {
                resp.setStatus(-25);
            }
        } catch (PkiException e) {
            e.printStackTrace();
            resp.setStatus(Integer.parseInt(ErrorMessages.describeException(e).split("\t")[0]));
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(0);
        }
        return resp;
    }

    /**
     * Returns the size of a data object by id; no PIN or UI is involved.
     */
    public static DataLengthRespModel getDataLength(DataReqModel reqParam) {
        DataLengthRespModel resp = new DataLengthRespModel();
        if (reqParam == null || reqParam.getParams() == null) {
            resp.setStatus(-9);
            return resp;
        }

        resp.setStatus(1);
        MobileDataReq req = reqParam.getParams();
        MobileDataLengthResp length = new MobileDataLengthResp();
        Device2 device = getKeyDevice(req.getType()+"#"+ req.getSn());
        try {
            if (device != null) {
                int len = device.getDataLength(req.getDataid());
                length.setLength(len);
                resp.setParams(length);
            } else {
                resp.setStatus(-25);
            }
        } catch (PkiException e) {
            e.printStackTrace();
            resp.setStatus(Integer.parseInt(ErrorMessages.describeException(e).split("\t")[0]));
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(0);
        }
        return resp;
    }
}
