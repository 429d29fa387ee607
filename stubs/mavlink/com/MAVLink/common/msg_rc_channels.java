// Stand-in for the com.MAVLink Java API (no registry here serves it): MAVLink common message RC_CHANNELS.
package com.MAVLink.common;

import com.MAVLink.MAVLinkPacket;
import java.nio.ByteBuffer;

public class msg_rc_channels {
    public static final int MAVLINK_MSG_ID_RC_CHANNELS = 65;
    public static final int MAVLINK_MSG_LENGTH = 42;
    public static final int CRC_EXTRA = 118;

    public long time_boot_ms;
    public int chan1_raw, chan2_raw, chan3_raw, chan4_raw, chan5_raw, chan6_raw, chan7_raw, chan8_raw, chan9_raw,
            chan10_raw, chan11_raw, chan12_raw, chan13_raw, chan14_raw, chan15_raw, chan16_raw, chan17_raw, chan18_raw;
    public short chancount, rssi;

    public MAVLinkPacket pack() {
        ByteBuffer b = Wire.out(MAVLINK_MSG_LENGTH);
        b.putInt((int) time_boot_ms);
        for (int c : new int[] {chan1_raw, chan2_raw, chan3_raw, chan4_raw, chan5_raw, chan6_raw, chan7_raw, chan8_raw,
                chan9_raw, chan10_raw, chan11_raw, chan12_raw, chan13_raw, chan14_raw, chan15_raw, chan16_raw,
                chan17_raw, chan18_raw})
            b.putShort((short) c);
        b.put((byte) chancount).put((byte) rssi);
        return Wire.packet(MAVLINK_MSG_ID_RC_CHANNELS, b);
    }

    /**
     * This takes the raw payload bytes, where the library's unpack takes a MAVLinkPayload.
     */
    public void unpack(byte[] payload) {
        ByteBuffer b = Wire.in(payload, MAVLINK_MSG_LENGTH);
        time_boot_ms = Wire.u32(b);
        chan1_raw = Wire.u16(b); chan2_raw = Wire.u16(b); chan3_raw = Wire.u16(b); chan4_raw = Wire.u16(b);
        chan5_raw = Wire.u16(b); chan6_raw = Wire.u16(b); chan7_raw = Wire.u16(b); chan8_raw = Wire.u16(b);
        chan9_raw = Wire.u16(b); chan10_raw = Wire.u16(b); chan11_raw = Wire.u16(b); chan12_raw = Wire.u16(b);
        chan13_raw = Wire.u16(b); chan14_raw = Wire.u16(b); chan15_raw = Wire.u16(b); chan16_raw = Wire.u16(b);
        chan17_raw = Wire.u16(b); chan18_raw = Wire.u16(b);
        chancount = Wire.u8(b);
        rssi = Wire.u8(b);
    }
}
