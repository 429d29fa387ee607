/*
 * Runs a sender thread that takes datagrams queued by addToSend and sends each one from its own
 * socket to the queued address. Pause and resume flip a volatile flag that the loop polls every 5
 * ms. Any exception, an interrupt included, closes the socket and sets isClosed, so an owner can
 * replace the thread.
 */
package ValtaTo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

public class TransmitUDP_Thread extends Thread {	
	/**
	 * Starts true and turns false only when run opens the socket, so a thread that has not been
	 * started also reads as closed.
	 */
	public boolean isClosed = true;
	
	private int UDP_Port;
	private DatagramSocket socket;
	private LinkedBlockingQueue<DatagramPacket> txQueue;
	private static final int BUFFER_SIZE = 1024;
	private Logger logger = Logger.getLogger("CoreLogger");
	
	public TransmitUDP_Thread(int UDP_Port) {
		logger.info(String.format("ValtaTo:TransmitUDP_Thread(), port %d", UDP_Port));
		this.UDP_Port = UDP_Port;
		txQueue = new LinkedBlockingQueue<DatagramPacket>();
	}

	public synchronized void addToSend(byte[] data, InetAddress address){		
		try {
			// UDP_Port is the destination port; the sending socket uses a local port assigned by
			// the system.
			txQueue.put(new DatagramPacket(data, data.length, address, UDP_Port));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private volatile boolean running = true;	
	public void closeConnection(){
		if (socket != null){
			socket.close();			
		}
	}
	
	@Override
	public void run() {		
		DatagramPacket dp;
		try {						
			
			isClosed = false;
			socket = new DatagramSocket();
			socket.setTrafficClass(0);
			
			while(true){
				if(!running) {
					sleep(5);		//an interrupt ends a paused thread too
					continue;					
				}
				{
					if(txQueue.size()>0)
					{
						dp = txQueue.take();
						if (!socket.isClosed())	{
							socket.send(dp);
						}	
					}
					else sleep(5);
				}
				
			}		

		} catch (Exception e) {
			if (socket != null) socket.close();
			e.printStackTrace();
			logger.info(String.format("UDP TX thread interrupted!"));
			isClosed = true;
		}			
		
	}
	
	public void pauseThread(){
		running = false;
		logger.info("================= PAUSE THREAD ==================" + "running is " + String.valueOf( running));
	}
	
	public void resumeThread(){
		running = true;
		logger.info("================= RESUME THREAD ==================" + "running is " + String.valueOf( running));
	}	
	
	
}
