// Stand-in for the com.MAVLink Java API (no registry here serves it): MAVLink common message STATUSTEXT (v1 fields).
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import java.nio.ByteBuffer;

public class msg_statustext {
    public static final int MAVLINK_MSG_ID_STATUSTEXT = 253;
    public static final int MAVLINK_MSG_LENGTH = 51;
    public static final int CRC_EXTRA = 83;

    public short severity;
    public byte[] text = new byte[50];

    public MAVLinkPacket pack() {
        ByteBuffer b = Wire.out(MAVLINK_MSG_LENGTH);
        b.put((byte) severity).put(text, 0, 50);
        return Wire.packet(MAVLINK_MSG_ID_STATUSTEXT, b);
    }

    /**
     * This takes raw payload bytes, where the library's unpack takes a MAVLinkPayload.
     */
    public void unpack(byte[] payload) {
        ByteBuffer b = Wire.in(payload, MAVLINK_MSG_LENGTH);
        severity = Wire.u8(b);
        b.get(text, 0, 50);
    }

    public void setText(String s) {
        text = Wire.chars(s, 50);
    }

    public String getText() {
        return Wire.text(text);
    }
}
