/*
 * Feeds each received byte, widened to 0–255, into a MAVLink parser and passes every completed
 * packet to PacketsCommutator, tagged with this link's connectionID.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;

public class Connection implements StreamLink
{
	public int connectionID;
	private Parser streamParcer;
	private MAVLinkPacket packet;

	Connection(int connectionID)
	{
		this.connectionID = connectionID;
		streamParcer = new Parser();
	}
		
	static private int unsignedToBytes(byte b) 
	{
		return b & 0xFF;
	}
	
	@Override
	public synchronized void newByteReceived(byte newByte) 
	{
		// The parser keeps partial-frame state between calls, hence synchronized.
		packet = streamParcer.mavlink_parse_char(unsignedToBytes(newByte));
		if (packet != null)
		{
			PacketsCommutator.onReceivePacket(packet, connectionID);
		}
	}
}
