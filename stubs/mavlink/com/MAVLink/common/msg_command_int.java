// Stand-in for the com.MAVLink Java API (no registry here serves it): MAVLink common message COMMAND_INT.
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import java.nio.ByteBuffer;

public class msg_command_int {
    public static final int MAVLINK_MSG_ID_COMMAND_INT = 75;
    public static final int MAVLINK_MSG_LENGTH = 35;
    public static final int CRC_EXTRA = 158;

    public float param1, param2, param3, param4;
    public int x, y;
    public float z;
    public int command;
    public short target_system, target_component, frame, current, autocontinue;

    public MAVLinkPacket pack() {
        ByteBuffer b = Wire.out(MAVLINK_MSG_LENGTH);
        b.putFloat(param1).putFloat(param2).putFloat(param3).putFloat(param4).putInt(x).putInt(y).putFloat(z)
                .putShort((short) command).put((byte) target_system).put((byte) target_component).put((byte) frame)
                .put((byte) current).put((byte) autocontinue);
        return Wire.packet(MAVLINK_MSG_ID_COMMAND_INT, b);
    }

    /**
     * This takes the raw payload bytes, where the library's unpack takes a MAVLinkPayload.
     */
    public void unpack(byte[] payload) {
        ByteBuffer b = Wire.in(payload, MAVLINK_MSG_LENGTH);
        param1 = b.getFloat();
        param2 = b.getFloat();
        param3 = b.getFloat();
        param4 = b.getFloat();
        x = b.getInt();
        y = b.getInt();
        z = b.getFloat();
        command = Wire.u16(b);
        target_system = Wire.u8(b);
        target_component = Wire.u8(b);
        frame = Wire.u8(b);
        current = Wire.u8(b);
        autocontinue = Wire.u8(b);
    }
}
