// Stand-in for the com.MAVLink Java API (no registry here serves it): MAVLink common message PARAM_MAP_RC.
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import java.nio.ByteBuffer;

public class msg_param_map_rc {
    public static final int MAVLINK_MSG_ID_PARAM_MAP_RC = 50;
    public static final int MAVLINK_MSG_LENGTH = 37;
    public static final int CRC_EXTRA = 78;

    public float param_value0, scale, param_value_min, param_value_max;
    public short param_index;
    public short target_system, target_component;
    public byte[] param_id = new byte[16];
    public short parameter_rc_channel_index;

    public MAVLinkPacket pack() {
        ByteBuffer b = Wire.out(MAVLINK_MSG_LENGTH);
        b.putFloat(param_value0).putFloat(scale).putFloat(param_value_min).putFloat(param_value_max)
                .putShort(param_index).put((byte) target_system).put((byte) target_component)
                .put(param_id, 0, 16).put((byte) parameter_rc_channel_index);
        return Wire.packet(MAVLINK_MSG_ID_PARAM_MAP_RC, b);
    }

    /**
     * This takes the raw payload bytes, where the library's unpack takes a MAVLinkPayload.
     */
    public void unpack(byte[] payload) {
        ByteBuffer b = Wire.in(payload, MAVLINK_MSG_LENGTH);
        param_value0 = b.getFloat();
        scale = b.getFloat();
        param_value_min = b.getFloat();
        param_value_max = b.getFloat();
        param_index = b.getShort();
        target_system = Wire.u8(b);
        target_component = Wire.u8(b);
        b.get(param_id, 0, 16);
        parameter_rc_channel_index = Wire.u8(b);
    }

    public void setParam_Id(String id) {
        param_id = Wire.chars(id, 16);
    }

    public String getParam_Id() {
        return Wire.text(param_id);
    }
}
