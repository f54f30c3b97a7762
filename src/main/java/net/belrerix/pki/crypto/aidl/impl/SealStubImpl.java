/*
 * Serves seal queries over a binder stub by reading seal names and seal bytes from the crypto
 * service's devices, and returns every answer as a JSON string of a StringResponse. Each of the
 * three interface methods fetches the Provider from the application singleton and then calls the
 * helper methods below. The helpers walk a device's seals by index, from 0 to getSealCount minus
 * 1, and match names with equals. A successful result nests a JSON array or a hex string inside
 * the StringResponse. A missing device, an empty device list or no match gives a StringResponse
 * built from null, and exceptions are turned into a code and message instead of reaching the
 * caller.
 */
package net.belrerix.pki.crypto.aidl.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.crypto.aidl.SealInterface;
import net.belrerix.pki.crypto.aidl.impl.bean.SealData;
import net.belrerix.pki.crypto.aidl.impl.bean.StringResponse;
import net.belrerix.pki.crypto.android.exceptions.CertNotActiveException;
import net.belrerix.pki.crypto.android.exceptions.CertOutOfDateException;
import net.belrerix.pki.crypto.android.exceptions.CertRevokedException;
import net.belrerix.pki.crypto.android.exceptions.DeviceNotFoundException;
import net.belrerix.pki.crypto.android.exceptions.PinErrorException;
import net.belrerix.pki.crypto.android.exceptions.UserCancelException;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.keyx.BelrerixApplication;

@Deprecated
public class SealStubImpl extends SealInterface.Stub {

    /**
     * Finds the device that holds the given certificate, then turns each of its seals with
     * non-null data into a SealData with the seal's name and its bytes as Hex.encode text. The
     * list is serialized to JSON, and that JSON text becomes the payload of the outer
     * StringResponse, so a caller has to parse twice.
     */
    @Override
    public String getDataByCert(String certificate) {

        Provider provider = BelrerixApplication.getInstance().getCryptoService();
        StringResponse stringResponse;

        try {

            Device2 device2 = provider.getDeviceManager().getDeviceByCertificate(new Certificate(certificate));
            // A missing device gives a null payload. A device that has zero seals, or whose seals
            // all return null data, instead reaches the end with an empty list and gives the
            // payload "[]".
            if (null == device2)
                return JSON.toJSONString(new StringResponse(null));

            List<SealData> list;

            List<String> sealNameList = getSealNamesFromKey(device2);

            list = new ArrayList<SealData>();
            // Each name is looked up again through getSealDataByName, which rescans from index 0
            // and returns the first match. If two seals share a name, both entries therefore carry
            // the data of the earlier one.
            for (int i = 0; i < sealNameList.size(); i++) {

                byte[] sealBytes = getSealDataByName(sealNameList.get(i), device2);

                if (null != sealBytes) {
                    SealData sealData = new SealData();
                    sealData.setSealName(sealNameList.get(i));
                    sealData.setHexData(Hex.encode(false, sealBytes));
                    list.add(sealData);
                }
            }

            String result = JSON.toJSONString(list);
            return JSON.toJSONString(new StringResponse(result));

        } catch (PinErrorException e) {
            // The specific exception types must be caught before the generic Exception clause,
            // which Java requires to come last. Each one becomes a StringResponse with a numeric
            // code and the exception message, and any other exception gets -1.
            stringResponse = new StringResponse(6, e.getMessage());
        } catch (CertNotActiveException e) {
            stringResponse = new StringResponse(5, e.getMessage());
        } catch (CertOutOfDateException e) {
            stringResponse = new StringResponse(3, e.getMessage());
        } catch (DeviceNotFoundException e) {
            stringResponse = new StringResponse(7, e.getMessage());
        } catch (CertRevokedException e) {
            stringResponse = new StringResponse(7, e.getMessage());
        } catch (UserCancelException e) {
            stringResponse = new StringResponse(2, e.getMessage());
        } catch (Exception e) {
            stringResponse = new StringResponse(-1, e.getMessage());
        }
        // Reached only from a catch clause, because every success path returns inside the try.
        return JSON.toJSONString(stringResponse);
    }

    /**
     * Concatenates the seal names of all devices in device-list order, and a name that appears on
     * several devices is kept each time. An empty device list and devices with no seals both give
     * a null payload, never an empty JSON array.
     */
    @Override
    public String getAllSealsName() {

        List<String> sealNameList = new ArrayList<String>();

        Provider provider = BelrerixApplication.getInstance().getCryptoService();

        StringResponse stringResponse;
        try {

            List<Device2> deviceList2 = provider.getDeviceManager().getDevices();
            if (deviceList2.isEmpty())
                return JSON.toJSONString(new StringResponse(null));
            else {

                for (Device2 device2 : deviceList2) {

                    List<String> names = getSealNamesFromKey(device2);
                    if (names.size() > 0)
                        sealNameList.addAll(names);

                }
                if (sealNameList.size() > 0) {

                    String result = JSON.toJSONString(sealNameList);
                    return JSON.toJSONString(new StringResponse(result));
                } else
                    return JSON.toJSONString(new StringResponse(null));

            }
        } catch (PinErrorException e) {
            stringResponse = new StringResponse(6, e.getMessage());
        } catch (CertNotActiveException e) {
            stringResponse = new StringResponse(5, e.getMessage());
        } catch (CertOutOfDateException e) {
            stringResponse = new StringResponse(3, e.getMessage());
        } catch (DeviceNotFoundException e) {
            stringResponse = new StringResponse(7, e.getMessage());
        } catch (CertRevokedException e) {
            stringResponse = new StringResponse(7, e.getMessage());
        } catch (UserCancelException e) {
            stringResponse = new StringResponse(2, e.getMessage());
        } catch (Exception e) {
            stringResponse = new StringResponse(-1, e.getMessage());
        }
        return JSON.toJSONString(stringResponse);
    }

    /**
     * Returns the hex of the first seal whose name matches, scanning devices in list order and
     * seals by index. A name present on two devices therefore resolves to the earlier device.
     */
    @Override
    public String getDataBySealName(String sealName) {

        StringResponse stringResponse;
        Provider provider = BelrerixApplication.getInstance().getCryptoService();

        try {

            List<Device2> deviceList2 = provider.getDeviceManager().getDevices();
            if (deviceList2.isEmpty())
                return JSON.toJSONString(new StringResponse(null));
            else {
                byte[] sealBytes = getSealDataByName(sealName, deviceList2);
                if (null == sealBytes)
                    return JSON.toJSONString(new StringResponse(null));
                else {
                    String hexData = Hex.encode(false, sealBytes);
                    return JSON.toJSONString(new StringResponse(hexData));
                }
            }

        } catch (PinErrorException e) {
            stringResponse = new StringResponse(6, e.getMessage());
        } catch (CertNotActiveException e) {
            stringResponse = new StringResponse(5, e.getMessage());
        } catch (CertOutOfDateException e) {
            stringResponse = new StringResponse(3, e.getMessage());
        } catch (DeviceNotFoundException e) {
            stringResponse = new StringResponse(7, e.getMessage());
        } catch (CertRevokedException e) {
            stringResponse = new StringResponse(7, e.getMessage());
        } catch (UserCancelException e) {
            stringResponse = new StringResponse(2, e.getMessage());
        } catch (Exception e) {
            stringResponse = new StringResponse(-1, e.getMessage());
        }

        return JSON.toJSONString(stringResponse);
    }

    /**
     * 从key中获取签章名
     */
    public List<String> getSealNamesFromKey(Device2 device2) throws PkiException {

        // A null device gives an empty list rather than null, so callers can use size() and
        // iterate without a check.
        List<String> sealNameList = new ArrayList<String>();

        if (null != device2) {

            // getSealCount is used as the number of seals. Indexes run from 0 to count-1,
            // and a count of zero or less yields an empty list.
            int count = device2.getSealCount();
            for (int i = 0; i < count; i++) {
                sealNameList.add(device2.getSealName(i));
            }
        }
        return sealNameList;
    }

    /**
     * 从key中根据名称获取签章数据
     */
    public byte[] getSealDataByName(String sealName, Device2 device2) throws PkiException {


        byte[] bytes = null;

        // Returns the data at the first index whose name equals sealName, or null when the device
        // is null, has no seals, or has no match. sealName is the receiver of equals, so a null
        // sealName throws NullPointerException once any seal is examined, and the calling method
        // reports that as -1.
        if (null != device2) {
            int count = device2.getSealCount();
            for (int i = 0; i < count; i++) {

                String s = device2.getSealName(i);
                if (sealName.equals(s)) {
                    return device2.getSealData(i);
                }
            }
        }
        return bytes;
    }

    /**
     * 从key中根据名称获取签章数据
     */
    public byte[] getSealDataByName(String sealName, List<Device2> list) throws PkiException {


        byte[] bytes = null;

        // The first match across all devices returns at once, and devices later in the list are
        // not queried.
        if (null != list) {
            for (Device2 device2 : list) {
                int count = device2.getSealCount();
                for (int i = 0; i < count; i++) {

                    String s = device2.getSealName(i);
                    if (sealName.equals(s)) {
                        return device2.getSealData(i);
                    }
                }
            }
        }
        return bytes;
    }

}
