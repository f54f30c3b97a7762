/*
 * Holds fixed GATT UUIDs for four profiles, each made of a service, a write characteristic, a
 * notify characteristic and the client characteristic configuration descriptor. In each profile
 * the service, write and notify UUIDs differ only in their fourth byte (01, 02, 03), the byte
 * RecordFilter reads to sort UUIDs into roles. The key and alternate key profiles differ from each
 * other in one byte.
 */
package ft.key.bt.sdk.gatt;

import java.util.UUID;

public class BleUuids {

    /**
     * The ISSC service.
     */
    public static final UUID isscService = UUID
            .fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    /**
     * The ISSC RX.
     */
    public static final UUID isscWrite = UUID
            .fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    /**
     * The ISSC TX.
     */
    public static final UUID isscNotify = UUID
            .fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    /**
     * The ISSC CCCD.
     */
    public static final UUID isscCccd = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The nordic service.
     */
    public static final UUID nordicService = UUID
            .fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The nordic RX.
     */
    public static final UUID nordicWrite = UUID
            .fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The nordic TX.
     */
    public static final UUID nordicNotify = UUID
            .fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Same value as isscCccd: the standard Bluetooth 0x2902 descriptor, which a client writes to
     * switch notifications on; all four CCCD constants are equal.
     */
    public static final UUID nordicCccd = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The key service.
     */
    public static final UUID keyService = UUID
            .fromString("46540001-0001-00c3-0000-465453414645");
    /**
     * The key RX.
     */
    public static final UUID keyWrite = UUID
            .fromString("46540002-0001-00c3-0000-465453414645");
    /**
     * The key TX.
     */
    public static final UUID keyNotify = UUID
            .fromString("46540003-0001-00c3-0000-465453414645");
    public static final UUID keyCccd = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The alternative key service.
     */
    public static final UUID altKeyService = UUID
            .fromString("46540001-0001-00c4-0000-465453414645");
    /**
     * The alternative key RX.
     */
    public static final UUID altKeyWrite = UUID
            .fromString("46540002-0001-00c4-0000-465453414645");
    /**
     * The alternative key TX.
     */
    public static final UUID altKeyNotify = UUID
            .fromString("46540003-0001-00c4-0000-465453414645");
    public static final UUID altKeyCccd = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Not final, so the array and its slots can be reassigned; the alternate key service sits
     * first, followed by the key, Nordic and ISSC services.
     */
    public static UUID[] serviceCandidates = {altKeyService, keyService, nordicService, isscService};
}
