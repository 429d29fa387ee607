// Stand-in for the com.MAVLink Java API (no registry here serves it): MAVLink v1 stream parser.
package com.MAVLink;

public class Parser {
    private final byte[] buf = new byte[263];
    private int n;

    /**
     * Takes one byte (0..255). Returns a packet when a frame with a valid CRC is complete, else null.
     * A frame that fails (unknown id or bad CRC) gives up only its 0xFE: the bytes after it are scanned again.
     */
    public MAVLinkPacket mavlink_parse_char(int c) {
        if (n == buf.length) drop(1);
        buf[n++] = (byte) c;
        while (n > 0) {
            int start = 0;
            while (start < n && (buf[start] & 0xFF) != 0xFE) start++;
            drop(start);
            if (n < 6) return null;
            int len = buf[1] & 0xFF;
            int extra = MAVLinkPacket.crcExtra(buf[5] & 0xFF);
            if (extra >= 0) {
                if (n < len + 8) return null;
                int crc = MAVLinkPacket.crc(buf, len + 5, extra);
                if ((buf[len + 6] & 0xFF) == (crc & 0xFF) && (buf[len + 7] & 0xFF) == crc >> 8) {
                    MAVLinkPacket p = new MAVLinkPacket(buf[5] & 0xFF, java.util.Arrays.copyOfRange(buf, 6, len + 6));
                    p.seq = buf[2] & 0xFF;
                    p.sysid = buf[3] & 0xFF;
                    p.compid = buf[4] & 0xFF;
                    drop(len + 8);
                    return p;
                }
            }
            drop(1);
        }
        return null;
    }

    private void drop(int k) {
        System.arraycopy(buf, k, buf, 0, n - k);
        n -= k;
    }
}
