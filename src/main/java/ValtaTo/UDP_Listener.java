/*
 * Callback interface through which received datagrams are handed to their consumer.
 */
package ValtaTo;

import java.net.DatagramPacket;

public interface UDP_Listener {
	
	abstract void onReceivePacket(DatagramPacket packet);
	
}
