package ValtaTo;

import java.nio.charset.StandardCharsets;

/**
 * Bit, hex and text helpers for the ValtaTo classes.
 */
public class Utils {

    /**
     * Returns 1 when bit number bitIndex of value is set, else 0.
     */
    public static int getBit(long value, int bitIndex) {
        return (int) ((value >> bitIndex) & 1);
    }

    /**
     * Two lowercase hex digits per byte, e.g. {0x0A, (byte)0xFF} gives "0aff".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Reads two hex digits per byte, either case, e.g. "0AfF" gives {0x0A, (byte)0xFF}.
     */
    public static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }

    /**
     * The text up to the first 0 byte, or the whole array when there is none.
     */
    public static String getTextFromBytes(byte[] bytes) {
        int len = 0;
        while (len < bytes.length && bytes[len] != 0) {
            len++;
        }
        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }
}
