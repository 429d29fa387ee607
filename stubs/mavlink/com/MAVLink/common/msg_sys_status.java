// Stand-in for the com.MAVLink Java API (no registry here serves it): MAVLink common message SYS_STATUS (v1 fields).
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import java.nio.ByteBuffer;

public class msg_sys_status {
    public static final int MAVLINK_MSG_ID_SYS_STATUS = 1;
    public static final int MAVLINK_MSG_LENGTH = 31;
    public static final int CRC_EXTRA = 124;

    public long onboard_control_sensors_present, onboard_control_sensors_enabled, onboard_control_sensors_health;
    public int load, voltage_battery;
    public short current_battery;
    public int drop_rate_comm, errors_comm, errors_count1, errors_count2, errors_count3, errors_count4;
    public byte battery_remaining;

    public MAVLinkPacket pack() {
        ByteBuffer b = Wire.out(MAVLINK_MSG_LENGTH);
        b.putInt((int) onboard_control_sensors_present).putInt((int) onboard_control_sensors_enabled)
                .putInt((int) onboard_control_sensors_health);
        b.putShort((short) load).putShort((short) voltage_battery).putShort(current_battery)
                .putShort((short) drop_rate_comm).putShort((short) errors_comm).putShort((short) errors_count1)
                .putShort((short) errors_count2).putShort((short) errors_count3).putShort((short) errors_count4);
        b.put(battery_remaining);
        return Wire.packet(MAVLINK_MSG_ID_SYS_STATUS, b);
    }

    /**
     * This takes the raw payload bytes, where the library's unpack takes a MAVLinkPayload.
     */
    public void unpack(byte[] payload) {
        ByteBuffer b = Wire.in(payload, MAVLINK_MSG_LENGTH);
        onboard_control_sensors_present = Wire.u32(b);
        onboard_control_sensors_enabled = Wire.u32(b);
        onboard_control_sensors_health = Wire.u32(b);
        load = Wire.u16(b);
        voltage_battery = Wire.u16(b);
        current_battery = b.getShort();
        drop_rate_comm = Wire.u16(b);
        errors_comm = Wire.u16(b);
        errors_count1 = Wire.u16(b);
        errors_count2 = Wire.u16(b);
        errors_count3 = Wire.u16(b);
        errors_count4 = Wire.u16(b);
        battery_remaining = b.get();
    }
}
