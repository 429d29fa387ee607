// Stand-in for the com.MAVLink Java API (no registry here serves it): MAVLink common message MANUAL_CONTROL (v1 fields).
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import java.nio.ByteBuffer;

public class msg_manual_control {
    public static final int MAVLINK_MSG_ID_MANUAL_CONTROL = 69;
    public static final int MAVLINK_MSG_LENGTH = 11;
    public static final int CRC_EXTRA = 243;

    public short x, y, z, r;
    public int buttons;
    public short target;

    public MAVLinkPacket pack() {
        ByteBuffer b = Wire.out(MAVLINK_MSG_LENGTH);
        b.putShort(x).putShort(y).putShort(z).putShort(r).putShort((short) buttons).put((byte) target);
        return Wire.packet(MAVLINK_MSG_ID_MANUAL_CONTROL, b);
    }

    /**
     * This takes raw payload bytes, where the library's unpack takes a MAVLinkPayload.
     */
    public void unpack(byte[] payload) {
        ByteBuffer b = Wire.in(payload, MAVLINK_MSG_LENGTH);
        x = b.getShort();
        y = b.getShort();
        z = b.getShort();
        r = b.getShort();
        buttons = Wire.u16(b);
        target = Wire.u8(b);
    }
}
