// Stand-in for the com.MAVLink Java API (no registry here serves it): MAVLink common message PARAM_SET.
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import java.nio.ByteBuffer;

public class msg_param_set {
    public static final int MAVLINK_MSG_ID_PARAM_SET = 23;
    public static final int MAVLINK_MSG_LENGTH = 23;
    public static final int CRC_EXTRA = 168;

    public float param_value;
    public short target_system, target_component;
    public byte[] param_id = new byte[16];
    public short param_type;

    public MAVLinkPacket pack() {
        ByteBuffer b = Wire.out(MAVLINK_MSG_LENGTH);
        b.putFloat(param_value).put((byte) target_system).put((byte) target_component)
                .put(param_id, 0, 16).put((byte) param_type);
        return Wire.packet(MAVLINK_MSG_ID_PARAM_SET, b);
    }

    /**
     * This takes the raw payload bytes, where the library's unpack takes a MAVLinkPayload.
     */
    public void unpack(byte[] payload) {
        ByteBuffer b = Wire.in(payload, MAVLINK_MSG_LENGTH);
        param_value = b.getFloat();
        target_system = Wire.u8(b);
        target_component = Wire.u8(b);
        b.get(param_id, 0, 16);
        param_type = Wire.u8(b);
    }

    public void setParam_Id(String id) {
        param_id = Wire.chars(id, 16);
    }

    public String getParam_Id() {
        return Wire.text(param_id);
    }
}
