// Stand-in for the com.MAVLink Java API (no registry here serves it): little-endian payload helpers for the messages.
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Wire {
    static ByteBuffer out(int len) {
        return ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Reads from the payload's start every time; a short payload reads as zero-filled. */
    static ByteBuffer in(byte[] payload, int len) {
        return ByteBuffer.wrap(Arrays.copyOf(payload, len)).order(ByteOrder.LITTLE_ENDIAN);
    }

    static MAVLinkPacket packet(int msgid, ByteBuffer b) {
        return new MAVLinkPacket(msgid, b.array());
    }

    static short u8(ByteBuffer b) { return (short) (b.get() & 0xFF); }
    static int u16(ByteBuffer b) { return b.getShort() & 0xFFFF; }
    static long u32(ByteBuffer b) { return b.getInt() & 0xFFFFFFFFL; }

    static byte[] chars(String s, int len) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), len);
    }

    static String text(byte[] a) {
        int i = 0;
        while (i < a.length && a[i] != 0) i++;
        return new String(a, 0, i, StandardCharsets.UTF_8);
    }
}
