package ft.key.bt.sdk.gatt;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * UUID 与字节数组之间的转换
 */
public class UuidUtils {

    /**
     * The 16 bytes of the UUID in its written order, most significant first, so
     * "46540001-..." starts with 46 54 00 01.
     */
    public static byte[] toBytes(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
    }
}
