/*
 * Runs one process-wide set of UDP links: a main receiver/transmitter pair on ports 14550/14555
 * and an ESP pair on 5605/5610, all started when the singleton is first built. Each new source
 * address heard on either receiver becomes a UDP_Connection holding two Connection parsers with
 * consecutive IDs, main even and ESP odd. Datagram bytes go to the parser for the channel they
 * arrived on. Outgoing MAVLink packets are encoded and sent to every known address.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class ConnectionsManager implements PacketsTransmitter
{
	private static ConnectionsManager instance = null;
	private Logger logger = Logger.getLogger("CoreLogger");

	/**
	 * Pairs one peer address with its main and ESP parsers; building one sets the active sysid
	 * override back to -1, so each new peer clears an earlier setActiveNanopixId.
	 */
	class UDP_Connection
	{
		UDP_Connection(InetAddress addr, Connection conn, Connection espConn) 
		{
			address = addr;
			mainConnection = conn;
			espConnection = espConn;

			resetActiveNanopixId();
		}
		public InetAddress address;
		public Connection mainConnection;
		public Connection espConnection;
	}
	public static ConnectionsManager getInstance()
	{
		if(instance == null)
			instance = new ConnectionsManager();
		return instance;
	}
	
	/**
	 * Shared by all peers and sends, so consecutive packets to different addresses get different
	 * seq values.
	 */
	private static int packetsSeqCounter = 0;
	private final static int LISTENER_PORT = 14550;
	private final static int TRANSMITTER_PORT = 14555;

	// ESP link
	private final static int ESP_LISTENER_PORT = 5605;
	private final static int ESP_TRANSMITTER_PORT = 5610;
	UDP_Receiver udpReceiver;
	UDP_Transmitter udpTransmitter;
	
	UDP_Receiver ESPudpReceiver;
	UDP_Transmitter ESPudpTransmitter;
	Listener mainListener;
	Listener espListener;

	public enum UDPLinkChannel {MainChannel, ESPChannel};

	// Copy on write: senders and the receiver threads walk it while a new peer is added.
	private CopyOnWriteArrayList<UDP_Connection> udpConnections; 
	private int connectionsCounter = 0;
	/**
	 * When 0 or more, replaces sysid on every main-channel send; -1 turns the override off.
	 */
	private int activeNanopixId;

	public void setActiveNanopixId(int nanopixSysId)
	{
		activeNanopixId = nanopixSysId;
	}

	public void resetActiveNanopixId()
	{
		activeNanopixId = -1;
	}

	class Listener implements UDP_Listener
	{
		private UDPLinkChannel channel;
		
		public Listener(UDPLinkChannel chan) 
		{
			channel = chan;
		}

		/**
		 * Finds or registers the sender by address, then feeds the datagram bytes one at a time
		 * into that peer's main or ESP parser. Only the first getLength bytes are read, because
		 * the data buffer can be longer than the datagram.
		 */
		@Override
		public synchronized void onReceivePacket(DatagramPacket packet) 
		{
			InetAddress address = packet.getAddress();
			boolean connectionIsExist = false;
			// The main and ESP listeners run on two threads, so a new peer is looked up and added
			// under the list's lock.
			synchronized (udpConnections)
			{
				for(UDP_Connection conn: udpConnections)
				{
					if(conn.address.equals(address))
					{
						connectionIsExist = true;
						break;
					}
				}
				if(!connectionIsExist)
				{
					logger.info(String.format("ValtaTo:ConnectionsManager: new connection, mainID = %d, espID = %d",connectionsCounter,connectionsCounter+1));
					udpConnections.add(new UDP_Connection(address,new Connection(connectionsCounter),new Connection(connectionsCounter+1)));
					// A step of two keeps each peer's IDs apart: the peers get 0/1, 2/3, 4/5 and
					// so on.
					connectionsCounter = connectionsCounter+2;
				}
			}
			
			for(UDP_Connection conn: udpConnections)
			{
				if(conn.address.equals(address))
				{
					for(int i=0; i < packet.getLength(); i++)
					{
						if (channel == UDPLinkChannel.MainChannel)
						{
							conn.mainConnection.newByteReceived(packet.getData()[i]);
						}
						else
						{
							conn.espConnection.newByteReceived(packet.getData()[i]);
						}
					}
					break;
				}
			}
		}
	}

	private ConnectionsManager()
	{
		mainListener = new Listener(UDPLinkChannel.MainChannel);
		espListener = new Listener(UDPLinkChannel.ESPChannel);

		udpConnections = new CopyOnWriteArrayList<UDP_Connection>();
		
		udpReceiver = new UDP_Receiver(LISTENER_PORT, mainListener);
		udpTransmitter = new UDP_Transmitter(TRANSMITTER_PORT);
		
		ESPudpReceiver = new UDP_Receiver(ESP_LISTENER_PORT, espListener);
		ESPudpTransmitter = new UDP_Transmitter(ESP_TRANSMITTER_PORT);

		// Each pair starts in its own try block, so a failure on the main ports does not keep the
		// ESP ports from starting.
		try 
		{
			udpReceiver.startConnection();
			udpTransmitter.startConnection();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		try 
		{
			ESPudpReceiver.startConnection();
			ESPudpTransmitter.startConnection();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public void closeAllConnections()
	{
		try 
		{
			udpReceiver.stopThread();
			udpTransmitter.stopThread();

			ESPudpReceiver.stopThread();
			ESPudpTransmitter.stopThread();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public void pauseAllConnections() {
		udpTransmitter.pause();
		ESPudpTransmitter.pause();
	}

	public void resumeAllConnections() {
		udpTransmitter.resume();
		ESPudpTransmitter.resume();
	}
	
	/**
	 * The override sysid is applied first, then connectionID -1 forces sysid 255. The packet goes
	 * to every peer, each with its own seq: with two peers and the counter at 7, the first gets
	 * seq 7 and the second seq 8.
	 */
	@Override
	public synchronized void sendMavlinkPacket(MAVLinkPacket packet, int connectionID) 
	{
		if(DevEnvironment.getInstance().isDropTxPacket())
		{
			// dropping packet for developers
			return;
		}

		if(activeNanopixId >=0)
			packet.sysid = activeNanopixId;

		if(connectionID == -1)
		{
			// somehow emulate broadcast
			packet.sysid = 255;
		}

		for(UDP_Connection conn: udpConnections)
		{
			if(conn != null)
			{
				packet.seq = packetsSeqCounter;
				packetsSeqCounter++;
				udpTransmitter.sendBytesArray(packet.encodePacket(),conn.address);
			}
		}
	}

	@Override
	public void sendMavlinkPacketToESP(MAVLinkPacket packet, int connectionID) {
		// No drop check and no sysid or seq rewrite happen here; the same encoding goes to each
		// peer's ESP port.
		for(UDP_Connection conn: udpConnections) {
			if(conn != null) {
				ESPudpTransmitter.sendBytesArray(packet.encodePacket(), conn.address);
			}
		}
	}

	/**
	 * For the ESP channel the caller passes the peer's main ID; the ESP ID is built one higher, so
	 * id+1 is compared.
	 */
	private UDP_Connection getConnectionByID(int id, UDPLinkChannel channel)
	{
		for(UDP_Connection conn: udpConnections)
		{
			if (channel == UDPLinkChannel.MainChannel)
			{
				if(conn.mainConnection.connectionID == id)
				{
					return conn;
				}
			}
			else // ESPChannel
			{
				if(conn.espConnection.connectionID == id+1)
				{
					return conn;
				}
			}
		}
		return null;
	}

	/**
	 * Addresses come in the order the peers were first heard from.
	 */
	public ArrayList<String> getConnectionsIP()
	{
		ArrayList<String> ipList = new ArrayList<String>();
		for(UDP_Connection conn: udpConnections)
		{
			ipList.add(conn.address.getHostAddress());
		}
		return ipList;
	}
	
}
