/*
 * Identifies key devices in two ways. From an advertisement, it matches a service UUID against the
 * key pattern, or manufacturer data against a fixed two-byte prefix. After discovery, it picks the
 * service whose UUIDs fill the service, write and notify roles. Roles come from the hex of the
 * fourth byte of each UUID as UuidUtils.toBytes lays it out, and the result map is keyed by role
 * name.
 */
package ft.key.bt.sdk.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ft.key.bt.sdk.log.Log2;

/**
 * 根据服务 UUID 或广播中的制造商数据识别钥匙设备
 */
public class RecordFilter {

    /**
     * Returns an empty string for a null array or an out-of-range slice, so the callers' string
     * comparisons fail instead of throwing.
     */
    private static String hexSlice(byte[] bytes, int low, int high){
        if (bytes == null || low >= high || bytes.length < high){
            return new String("");
        } else{
            return HexUtils.bytesToHex(bytes, low, high);
        }
    }

    @SuppressLint("NewApi")
    public static Map<String, UUID> findKeyProfile(final List<BluetoothGattService> gattServices){
        Map<String, UUID> result = new HashMap<String, UUID>();
        if (gattServices == null)
            return result;

        for (BluetoothGattService gattService : gattServices) {
            // Cleared per service, so the map only holds entries from the service being examined;
            // when none qualifies, the last service's partial entries are returned.
            result.clear();

            UUID suid = gattService.getUuid();
            // The service UUID is sorted by its fourth byte alone, without the isKeyUuid check
            // applied to characteristics.
            putKeyUuid(result, suid);

            List<BluetoothGattCharacteristic> characteristics =
                gattService.getCharacteristics();

            if (characteristics != null && characteristics.size() == 2){
                for (BluetoothGattCharacteristic characteristic : characteristics){
                     UUID cuid = characteristic.getUuid();
                     if (isKeyUuid(cuid)){
                         putKeyUuid(result, cuid);
                     }
                }
                // Three entries means the service, write and notify roles were all filled.
                if (result.size() == 3){
                    return result;
                }
            }
        }
        return result;
    }

    private static void putKeyUuid(Map<String ,UUID> result, UUID uuid){
        String low = hexSlice(UuidUtils.toBytes(uuid),3, 4);
        if (TextUtils.equals(low, "01")){
            result.put("KEY_SERVICE",uuid);
        } else if (TextUtils.equals(low, "02")){
            result.put("KEY_WRITE",uuid);
        } else if (TextUtils.equals(low, "03")) {
            result.put("KEY_NOTIFY",uuid);
        }
    }

    /**
     * 广播中有服务 UUID 时按 UUID 匹配，否则按制造商数据匹配
     */
    public static boolean matchesScanRecord(ScanRecord.ScanRecordData data){

        List<UUID> uuids = data.getServiceUuids();

        // Any service UUID in the advertisement decides the match on its own; manufacturer data is
        // checked only when the list is empty.
        if (uuids.size() != 0){
            return containsKeyUuid(uuids);
        } else{  // 找制造商数据
            byte[] bytes = data.getManufacturerData();
            if (bytes != null && bytes.length > 0)
                Log2.print("fs", HexUtils.bytesToHex(bytes));
            return isVersionPacket(bytes);
        }
    }

    private static boolean isKeyUuid(UUID uuid){
        byte[] bytes = UuidUtils.toBytes(uuid);

        return TextUtils.equals(hexSlice(bytes, 0, 2), "4654") &&
            TextUtils.equals(hexSlice(bytes, 5, 6),"01") &&
            TextUtils.equals(hexSlice(bytes, 10, bytes.length),"465453414645");
    }

    /**
     * 制造商数据以 096E 开头的广播
     */
    private static boolean isVersionPacket(byte[] bytes){
        return bytes != null &&
                bytes.length > 1 &&
                TextUtils.equals(hexSlice(bytes, 0 , 2), "096E");
    }

    private static boolean containsKeyUuid(List<UUID> uuids){
        final int len = uuids.size();
        for (int i = 0; i < len; i++){
            if (isKeyUuid(uuids.get(i)))
                return true;
        }
        return false;
    }

}
