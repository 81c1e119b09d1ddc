/*
 * Static helpers for Base64 text, lowercase hex of a long without leading zeros (255 gives "ff"),
 * and a byte array's CRC32 as an unsigned 32-bit value in a long.
 */
package utils;

import java.util.Base64;
import java.util.zip.CRC32;

public class Utils {
    public static String base64encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static String longToHexString(long value) {
        return Long.toHexString(value);
    }

    public static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }
}
