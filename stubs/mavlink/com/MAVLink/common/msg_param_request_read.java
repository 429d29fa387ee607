// Stand-in for the com.MAVLink Java API (no registry here serves it): MAVLink common message PARAM_REQUEST_READ.
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import java.nio.ByteBuffer;

public class msg_param_request_read {
    public static final int MAVLINK_MSG_ID_PARAM_REQUEST_READ = 20;
    public static final int MAVLINK_MSG_LENGTH = 20;
    public static final int CRC_EXTRA = 214;

    public short param_index;
    public short target_system, target_component;
    public byte[] param_id = new byte[16];

    public MAVLinkPacket pack() {
        ByteBuffer b = Wire.out(MAVLINK_MSG_LENGTH);
        b.putShort(param_index).put((byte) target_system).put((byte) target_component).put(param_id, 0, 16);
        return Wire.packet(MAVLINK_MSG_ID_PARAM_REQUEST_READ, b);
    }

    /**
     * This takes the raw payload bytes, where the library's unpack takes a MAVLinkPayload.
     */
    public void unpack(byte[] payload) {
        ByteBuffer b = Wire.in(payload, MAVLINK_MSG_LENGTH);
        param_index = b.getShort();
        target_system = Wire.u8(b);
        target_component = Wire.u8(b);
        b.get(param_id, 0, 16);
    }

    public void setParam_Id(String id) {
        param_id = Wire.chars(id, 16);
    }

    public String getParam_Id() {
        return Wire.text(param_id);
    }
}
