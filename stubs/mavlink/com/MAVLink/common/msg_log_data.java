// Stand-in for the com.MAVLink Java API (no registry here serves it): MAVLink common message LOG_DATA.
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import java.nio.ByteBuffer;

public class msg_log_data {
    public static final int MAVLINK_MSG_ID_LOG_DATA = 120;
    public static final int MAVLINK_MSG_LENGTH = 97;
    public static final int CRC_EXTRA = 134;

    public long ofs;
    public int id;
    public short count;
    public short[] data = new short[90];

    public MAVLinkPacket pack() {
        ByteBuffer b = Wire.out(MAVLINK_MSG_LENGTH);
        b.putInt((int) ofs).putShort((short) id).put((byte) count);
        for (int i = 0; i < 90; i++) b.put((byte) data[i]);
        return Wire.packet(MAVLINK_MSG_ID_LOG_DATA, b);
    }

    /**
     * This takes raw payload bytes, where the library's unpack takes a MAVLinkPayload.
     */
    public void unpack(byte[] payload) {
        ByteBuffer b = Wire.in(payload, MAVLINK_MSG_LENGTH);
        ofs = Wire.u32(b);
        id = Wire.u16(b);
        count = Wire.u8(b);
        for (int i = 0; i < 90; i++) data[i] = Wire.u8(b);
    }
}
