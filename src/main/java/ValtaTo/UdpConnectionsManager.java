/*
 * Keeps a single manager that runs a receiver and transmitter pair for each of two channels, main
 * and ESP. Every remote address heard on either channel becomes a peer with two consecutive
 * connection IDs. Incoming datagrams are fed byte by byte into that peer's Connection for the
 * channel they arrived on. Outgoing MAVLink packets are looked up by ID and queued on that
 * channel's transmitter to the peer's address.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_heartbeat;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class UdpConnectionsManager implements PacketsSubscriber,PacketsTransmitter{
	
	public enum UDPLinkChannel{
		MainChannel,
		ESPChannel
	}
	
	private Logger logger = Logger.getLogger("CoreLogger");
	
	/**
	 * Creates the manager on the first call; the private constructor builds and starts all four
	 * threads, so networking begins here.
	 */
	public static UdpConnectionsManager getInstance(){
		if(instance == null) instance = new UdpConnectionsManager();
		return instance;
	}
	
	/**
	 * Each stopThread joins its thread, so this returns only after all four stop calls finish.
	 * Each transmitter cancels its restart timer before stopping its thread.
	 */
	public void closeAllConnections(){		
		try {
			udpReceiver.stopThread();
			udpTransmitter.stopThread();
			ESPudpReceiver.stopThread();
			ESPudpTransmitter.stopThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the transmitters pause, and their queues keep filling; receivers keep accepting
	 * datagrams and registering peers.
	 */
	public void pauseAllConnections(){	
		udpTransmitter.pause();
		ESPudpTransmitter.pause();
	}
	
	public void resumeAllConnections(){	
		udpTransmitter.resume();
		ESPudpTransmitter.resume();
	}	
	
//=================TRANSMITTER METHODS======================
	
	@Override
	public synchronized void sendMavlinkPacket(MAVLinkPacket packet, int connectionID) {
		UDP_Connection conn = getConnectionByID(connectionID, UDPLinkChannel.MainChannel);
		if(conn != null){
			// The counter is static and shared by all main-channel sends, so sequence numbers rise
			// by one per packet across every peer. ESP packets keep the seq they were packed with.
			packet.seq = packetsSeqCounter;	//set packet sequence number
			packetsSeqCounter++;
			udpTransmitter.sendBytesArray(packet.encodePacket(), conn.address);
		}
	}
	
	@Override
	public void sendMavlinkPacketToESP(MAVLinkPacket packet, int connectionID) {
		UDP_Connection conn = getConnectionByID(connectionID, UDPLinkChannel.ESPChannel);
		if(conn != null) ESPudpTransmitter.sendBytesArray(packet.encodePacket(), conn.address);
	}
	
	/**
	 * Peers get IDs n and n+1, so the ESP lookup compares against id+1 and callers pass the main
	 * ID: ID 0 finds the first peer's ESP link, which has ID 1. For an unknown ID this returns
	 * null and the senders drop the packet.
	 */
	private UDP_Connection getConnectionByID(int id, UDPLinkChannel channel){
		for(UDP_Connection conn : udpConnections){
			if(channel == UDPLinkChannel.MainChannel){
				if(conn.mainConnection.connectionID == id) return conn;
			}else{
				if(conn.espConnection.connectionID == id+1) return conn;
			}			
		}
		return null;
	}
	
	
//=================RECEIVER METHODS====================
	
	@Override
	public synchronized void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
		// Unpacking failures are printed and swallowed, so they do not propagate to the caller.
		try {
			msg_heartbeat msg = new msg_heartbeat();
			msg.unpack(packet.payload);				
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
//=================INNER CLASSES AND FIELDS==============
	
	private static UdpConnectionsManager instance = null;
	private class UDP_Connection{
		public InetAddress address;
		public Connection mainConnection;		
		public Connection espConnection;		
		
		UDP_Connection(InetAddress addr, Connection conn, Connection espConn){
			address = addr;
			mainConnection = conn;
			espConnection = espConn;			
		}
	};
	
	private static int packetsSeqCounter = 0;
	
	private static final int LISTENER_PORT = 14550;
	private static final int TRANSMITTER_PORT = 14555;
	private static final int ESP_LISTENER_PORT = 5605;
	private static final int ESP_TRANSMITTER_PORT = 5610;	
	
	private UDP_Receiver udpReceiver;
	private UDP_Transmitter udpTransmitter;
	private UDP_Receiver ESPudpReceiver;
	private UDP_Transmitter ESPudpTransmitter;
	
	private Listener mainListener;
	private Listener espListener;
	
	/**
	 * There is one instance per channel; the channel decides which of the peer's two Connections
	 * receives the bytes.
	 */
	private class Listener implements UDP_Listener {
		
		private UDPLinkChannel channel;
		
		public Listener(UDPLinkChannel chan) {
			channel = chan;
		}
		
		@Override
		public synchronized void onReceivePacket(DatagramPacket packet) {
			
			InetAddress address = packet.getAddress();
			boolean connectionIsExist = false;
			synchronized (udpConnections) {	//main and ESP listeners run on two threads
				for (UDP_Connection conn: udpConnections){
					if (conn.address.equals(address)){
						connectionIsExist = true;
						break;
					}
				}
				
				// The first datagram from an address on either channel registers it. The first
				// peer gets 0 and 1 and the second gets 2 and 3, since the counter moves by two.
				if (!connectionIsExist) {							
					logger.info(String.format("ValtaTo:ConnectionsManager: new connection, mainID = %d, espID = %d", connectionsCounter, connectionsCounter+1));				
					udpConnections.add(new UDP_Connection(address, new Connection(connectionsCounter), new Connection(connectionsCounter+1)));
					connectionsCounter = connectionsCounter+2;
				}
			}
			
					
			for(UDP_Connection conn : udpConnections){	//pass bytes to the connection of this address
					
				if(conn.address.equals(address)){					
					
					for(int i = 0; i<packet.getLength(); i++){
						if(channel == UDPLinkChannel.MainChannel) conn.mainConnection.newByteReceived(packet.getData()[i]);
						else conn.espConnection.newByteReceived(packet.getData()[i]);
					}
					
					break;
				}					
			}			
		}		
	}
	
	private CopyOnWriteArrayList<UDP_Connection> udpConnections;	//walked by senders while a peer is added
	private int connectionsCounter = 0;
	
	private UdpConnectionsManager(){
		
		mainListener = new Listener(UDPLinkChannel.MainChannel);
		espListener = new Listener(UDPLinkChannel.ESPChannel);
		
		udpConnections = new CopyOnWriteArrayList<UDP_Connection>();
		
		udpReceiver = new UDP_Receiver(LISTENER_PORT, mainListener);
		udpTransmitter = new UDP_Transmitter(TRANSMITTER_PORT);		
		ESPudpReceiver = new UDP_Receiver(ESP_LISTENER_PORT, espListener);
		ESPudpTransmitter = new UDP_Transmitter(ESP_TRANSMITTER_PORT);		
		
		// Separate try blocks mean a failure starting the main pair still lets the ESP pair start.
		try {
			udpReceiver.startConnection();
			udpTransmitter.startConnection();
		} catch (Exception e) {						
			e.printStackTrace();
		}		
		
		try {
			ESPudpReceiver.startConnection();
			ESPudpTransmitter.startConnection();
		} catch (Exception e) {						
			e.printStackTrace();
		}
		
		PacketsCommutator.addSubscriber(this, msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT);
	}
}
