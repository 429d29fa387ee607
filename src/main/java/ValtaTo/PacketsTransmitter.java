/*
 * Sends packed MAVLink messages on a connection, either through the general path or through the
 * one named for ESP.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;

public interface PacketsTransmitter {
    void sendMavlinkPacket(MAVLinkPacket packet, int connectionID);
    void sendMavlinkPacketToESP(MAVLinkPacket packet, int connectionID);
}
