// Stand-in for the com.MAVLink Java API (no registry here serves it): MAVLink common message LOG_REQUEST_DATA.
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import java.nio.ByteBuffer;

public class msg_log_request_data {
    public static final int MAVLINK_MSG_ID_LOG_REQUEST_DATA = 119;
    public static final int MAVLINK_MSG_LENGTH = 12;
    public static final int CRC_EXTRA = 116;

    public long ofs, count;
    public int id;
    public short target_system, target_component;

    public MAVLinkPacket pack() {
        ByteBuffer b = Wire.out(MAVLINK_MSG_LENGTH);
        b.putInt((int) ofs).putInt((int) count).putShort((short) id).put((byte) target_system).put((byte) target_component);
        return Wire.packet(MAVLINK_MSG_ID_LOG_REQUEST_DATA, b);
    }

    /**
     * This reads raw payload bytes, where the library's unpack takes a MAVLinkPayload.
     */
    public void unpack(byte[] payload) {
        ByteBuffer b = Wire.in(payload, MAVLINK_MSG_LENGTH);
        ofs = Wire.u32(b);
        count = Wire.u32(b);
        id = Wire.u16(b);
        target_system = Wire.u8(b);
        target_component = Wire.u8(b);
    }
}
