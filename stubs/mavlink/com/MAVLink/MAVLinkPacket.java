// Stand-in for the com.MAVLink Java API (no registry here serves it): one MAVLink v1 packet.
package com.MAVLink;

import com.MAVLink.common.*;

public class MAVLinkPacket {
    public int msgid;
    public int sysid = 255;
    public int compid = 190;
    public int seq;
    public byte[] payload = new byte[0];

    public MAVLinkPacket() {
    }

    public MAVLinkPacket(int msgid, byte[] payload) {
        this.msgid = msgid;
        this.payload = payload;
    }

    /** 0xFE, len, seq, sysid, compid, msgid, payload, then the X.25 CRC (with CRC_EXTRA) little-endian. */
    public byte[] encodePacket() {
        int n = payload.length;
        byte[] f = new byte[n + 8];
        // Only MAVLink v1 frames are built here, while the library can also build v2 frames, which
        // start with 0xFD.
        f[0] = (byte) 0xFE;
        f[1] = (byte) n;
        f[2] = (byte) seq;
        f[3] = (byte) sysid;
        f[4] = (byte) compid;
        f[5] = (byte) msgid;
        System.arraycopy(payload, 0, f, 6, n);
        int crc = crc(f, n + 5, crcExtra(msgid));
        f[n + 6] = (byte) crc;
        f[n + 7] = (byte) (crc >> 8);
        return f;
    }

    /** CRC-16/MCRF4XX over f[1..len] followed by the extra byte. */
    static int crc(byte[] f, int len, int extra) {
        int crc = 0xFFFF;
        for (int i = 1; i <= len + 1; i++) {
            int t = ((i <= len ? f[i] : extra) ^ crc) & 0xFF;
            t = (t ^ (t << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (t << 8) ^ (t << 3) ^ (t >> 4)) & 0xFFFF;
        }
        return crc;
    }

    /** CRC_EXTRA of a known message id, -1 for any other. */
    static int crcExtra(int msgid) {
        switch (msgid) {
            case msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT: return msg_heartbeat.CRC_EXTRA;
            case msg_sys_status.MAVLINK_MSG_ID_SYS_STATUS: return msg_sys_status.CRC_EXTRA;
            case msg_param_request_read.MAVLINK_MSG_ID_PARAM_REQUEST_READ: return msg_param_request_read.CRC_EXTRA;
            case msg_param_value.MAVLINK_MSG_ID_PARAM_VALUE: return msg_param_value.CRC_EXTRA;
            case msg_param_set.MAVLINK_MSG_ID_PARAM_SET: return msg_param_set.CRC_EXTRA;
            case msg_param_map_rc.MAVLINK_MSG_ID_PARAM_MAP_RC: return msg_param_map_rc.CRC_EXTRA;
            case msg_rc_channels.MAVLINK_MSG_ID_RC_CHANNELS: return msg_rc_channels.CRC_EXTRA;
            case msg_manual_control.MAVLINK_MSG_ID_MANUAL_CONTROL: return msg_manual_control.CRC_EXTRA;
            case msg_command_int.MAVLINK_MSG_ID_COMMAND_INT: return msg_command_int.CRC_EXTRA;
            case msg_log_request_data.MAVLINK_MSG_ID_LOG_REQUEST_DATA: return msg_log_request_data.CRC_EXTRA;
            case msg_log_data.MAVLINK_MSG_ID_LOG_DATA: return msg_log_data.CRC_EXTRA;
            case msg_statustext.MAVLINK_MSG_ID_STATUSTEXT: return msg_statustext.CRC_EXTRA;
            // Any id other than these twelve gets -1 in this stub, so it can be neither encoded
            // with a valid CRC nor parsed; the library knows the value for every message it
            // defines.
            default: return -1;
        }
    }
}
