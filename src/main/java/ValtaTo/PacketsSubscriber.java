/*
 * Callback through which PacketsCommutator delivers packets of a subscribed message ID.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;

public interface PacketsSubscriber {
    void onReceiveMavPacket(MAVLinkPacket mavPacket, int connectionID);
}
