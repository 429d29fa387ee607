// Stand-in for the com.MAVLink Java API (no registry here serves it): MAVLink common message HEARTBEAT.
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import java.nio.ByteBuffer;

public class msg_heartbeat {
    public static final int MAVLINK_MSG_ID_HEARTBEAT = 0;
    public static final int MAVLINK_MSG_LENGTH = 9;
    public static final int CRC_EXTRA = 50;

    public long custom_mode;
    public short type, autopilot, base_mode, system_status, mavlink_version = 3;

    public MAVLinkPacket pack() {
        ByteBuffer b = Wire.out(MAVLINK_MSG_LENGTH);
        b.putInt((int) custom_mode).put((byte) type).put((byte) autopilot).put((byte) base_mode)
                .put((byte) system_status).put((byte) mavlink_version);
        return Wire.packet(MAVLINK_MSG_ID_HEARTBEAT, b);
    }

    /**
     * The raw payload bytes are passed here, where the library's unpack takes a MAVLinkPayload.
     */
    public void unpack(byte[] payload) {
        ByteBuffer b = Wire.in(payload, MAVLINK_MSG_LENGTH);
        custom_mode = Wire.u32(b);
        type = Wire.u8(b);
        autopilot = Wire.u8(b);
        base_mode = Wire.u8(b);
        system_status = Wire.u8(b);
        mavlink_version = Wire.u8(b);
    }
}
