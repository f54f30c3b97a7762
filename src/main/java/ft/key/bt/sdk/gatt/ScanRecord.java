/*
 * Parses raw BLE advertisement bytes into service UUIDs, a local name and manufacturer data,
 * formats discovered GATT services as text, and checks BLE support. applyKeyProfile links
 * discovery to the transport. When RecordFilter finds a full key profile, it overwrites the static
 * UUID fields of Bt4Transport, so later code reading those fields sees the key UUIDs.
 */
package ft.key.bt.sdk.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ft.key.bt.sdk.connection.Bt4Transport;

/**
 * 解析广播数据并输出 GATT 服务信息
 */
@TargetApi(18)
public class ScanRecord {
    private static final String LOG_TAG = Bt4Transport.class.getSimpleName();

    /**
     * Walks AD structures of [length][type][data], where length counts the type byte; a null
     * record yields an empty list, a null name and an empty manufacturer array.
     */
    public static ScanRecordData parseScanRecord(final byte[] scanRecord) {
        List<UUID> serviceUuids = new ArrayList<>();
        String name = null;
        byte[] manufacturerData = new byte[]{}; // 制造商自定义的广播内容

        if (scanRecord == null) {
            return new ScanRecordData(serviceUuids, name, manufacturerData);
        }
        // Little-endian because AD fields store multi-byte UUIDs least-significant byte first.
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);

        while (buffer.remaining() > 2) { // [1 Byte Length ] [1 Byte Type] [ AD Data]
            int length = buffer.get() & 0xff;
            // A zero length marks the padding after the last structure.
            if (length == 0)
                break;

            byte type = buffer.get();
            // A structure claiming more bytes than remain stops parsing, keeping whatever was
            // gathered so far.
            if (length - 1 > buffer.remaining())
                break;
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs available
                    // length still includes the type byte, so a length of 5 reads two 16-bit UUIDs
                    // and stops at 1; 0x180F becomes 0000180f-0000-1000-8000-00805f9b34fb.
                    while (length >= 2) {
                        serviceUuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs available
                case 0x07: // Complete list of 128-bit UUIDs available
                    while (length >= 16) {
                        // The low 64 bits come first in little-endian order; a length of 17 reads
                        // exactly one UUID.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        serviceUuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;

                case 0x09: // 0x09：The complete local name
                    // Drops the type byte from the count so only the name bytes are read.
                    length -=1;
                    byte[] tmp = new byte[length];
                    buffer.get(tmp);
                    try {
                        // trim removes spaces and control characters at either end of the name.
                        name = new String(tmp,"utf-8").trim();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;

                // Manufacturer Specific data
                case (byte) 0xff:
                    // Everything after the type byte is kept, company identifier included; a later
                    // 0xFF structure replaces an earlier one.
                    length -= 1;
                    manufacturerData = new byte[length];
                    buffer.get(manufacturerData);
                    break;

                case 0x00:
                default:
                    // SKIP, doesn't handle all types
                    buffer.position(buffer.position() + length - 1);
                    break;
            }
        }
        return new ScanRecordData(serviceUuids, name, manufacturerData);
    }

    /**
     * Names each set characteristic property bit, using the same values as the
     * BluetoothGattCharacteristic PROPERTY_ constants; 0x12 gives "READ | NOTIFY | " with a
     * trailing separator, and 0 gives an empty string.
     */
    public static String describeProperties(int value){
        StringBuilder sb = new StringBuilder();

        if ((value & 0x01) > 0) // 1
            sb.append("BROADCAST | ");

        if ((value & 0x02) > 0) // 2
            sb.append("READ | ");

        if ((value & 0x04) > 0) // 4
            sb.append("WRITE_NO_RESPONSE | ");

        if ((value & 0x08) > 0) // 8
            sb.append("WRITE | ");

        if ((value & 0x10) > 0) // 16
            sb.append("NOTIFY | ");

        if ((value & 0x20) > 0) // 32
            sb.append("INDICATE | ");

        if ((value & 0x40) > 0) // 64
            sb.append("SIGNED_WRITE | ");

        if ((value & 0x80) > 0) // 128
            sb.append("EXTENDED_PROPS | ");

        return sb.toString();
    }

    /**
     * Builds an indented, brace-nested dump of every service, characteristic and descriptor; a
     * null list gives an empty string.
     */
    public static String describeServices(List<BluetoothGattService> gattServices){
        if (gattServices == null){
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("gattServices.size():" + gattServices.size());

        for (BluetoothGattService gattService : gattServices) {
            sb.append("\n{");
            sb.append("\n  uuid:" + gattService.getUuid().toString());
            sb.append("\n  type:" + gattService.getType());
            sb.append("\n  IncludedServices().size(): " + gattService.getIncludedServices().size());
            sb.append("\n  Characteristics().size(): " + gattService.getCharacteristics().size());

            for (BluetoothGattCharacteristic gattCharacteristic : gattService
                    .getCharacteristics()){
                byte[] value = gattCharacteristic.getValue();
                String valueText = null;

                if (value != null && value.length > 0){
                    // Values are shown as text in the platform default charset; an empty or absent
                    // value prints as null.
                    valueText = new String(value);
                }

                sb.append("\n  {");
                sb.append("\n    uuid:" + gattCharacteristic.getUuid().toString());
                sb.append("\n    Permissions:" + gattCharacteristic.getPermissions());
                sb.append("\n    Properties:" + gattCharacteristic.getProperties());
                sb.append("      ===== " + describeProperties(gattCharacteristic.getProperties()));
                sb.append("\n    getValue:" + valueText);
                sb.append("\n    Descriptors.size():" + gattCharacteristic.getDescriptors().size());
                for (BluetoothGattDescriptor gattDescriptor : gattCharacteristic.getDescriptors()){
                    byte[] descriptorValue = gattDescriptor.getValue();
                    String descriptorText = null;

                    if (descriptorValue != null && descriptorValue.length > 0){
                        descriptorText = new String(descriptorValue);
                    }
                    sb.append("\n    {");
                    sb.append("\n      uuid:" + gattDescriptor.getUuid().toString());
                    sb.append("\n      Permissions:" + gattDescriptor.getPermissions());
                    sb.append("\n      value:" + descriptorText);
                    sb.append("\n    }");
                }
                sb.append("\n  }");
            }
            sb.append("\n}");
        }

        return sb.toString();
    }

    public static boolean isBleSupported(Context context){

        // Requires both the BLE system feature and API level 18 or later.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) // 4.3
            return false;
        else
            return true;
    }

    public static boolean applyKeyProfile(List<BluetoothGattService> gattServices){
        if (gattServices == null){
            return false;
        }

        // 发现当前的服务中有钥匙服务，修改连接过程中的关键参数
        Map<String, UUID> profile = RecordFilter.findKeyProfile(gattServices);

        // Applies nothing unless all three roles were found, which leaves the previous
        // Bt4Transport UUIDs in place.
        if (profile != null && profile.size() == 3){

            // These are static fields shared by every user of Bt4Transport; the descriptor is set
            // to the standard 0x2902 CCCD, which every profile here shares.
            Bt4Transport.serviceUuid = profile.get("KEY_SERVICE");
            Bt4Transport.rxCharUuid = profile.get("KEY_WRITE");
            Bt4Transport.txCharUuid = profile.get("KEY_NOTIFY");

            // CCCD
            Bt4Transport.descriptorUuid = BleUuids.altKeyCccd;
            return true;
        }

        return false;
    }

    /**
     * Holds the parse results; the list and array are stored and returned as the same references,
     * not copies.
     */
    public static class ScanRecordData {
        private List<UUID> serviceUuids;
        private String name;
        private byte[] manufacturerData;

        public ScanRecordData(List<UUID> serviceUuids, String name, byte[] manufacturerData) {
            this.serviceUuids = serviceUuids;
            this.name = name;
            this.manufacturerData = manufacturerData;
        }

        public List<UUID> getServiceUuids() {
            return serviceUuids;
        }

        public String getName() {
            return name;
        }

        public byte[] getManufacturerData() {
            return manufacturerData;
        }
    }
}
