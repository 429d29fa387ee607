/*
 * Owns one transmit thread plus a timer that swaps in a new thread on the same port whenever the
 * current one reports closed. Sends, pause and resume all go to whichever thread is current at the
 * time.
 */
package ValtaTo;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class UDP_Transmitter implements NetworkTransmitter{

	private int udpPort;
	private TransmitUDP_Thread connThread;
	private Timer autoRestartThreadTimer;

	public UDP_Transmitter(int udpPort) {
		connThread = new TransmitUDP_Thread(udpPort);
		connThread.setDaemon(true);
		this.udpPort = udpPort;
		autoRestartThreadTimer = new Timer();		
		// The first check comes after one second, then every 500 ms. A replacement starts with an
		// empty queue and running set true, so queued packets and a pause are not carried over.
		autoRestartThreadTimer.schedule(autoRestartThreadTimerTask, 1000l, 500l);
	}
	
	TimerTask autoRestartThreadTimerTask = new TimerTask() {		
		@Override
		public void run() {
			if(connThread.isClosed){
				connThread.interrupt();
				connThread = new TransmitUDP_Thread(udpPort);
				connThread.start();
			}			
		}
	};

	public void startConnection() throws Exception{		
		connThread.start();
	}

	public void closeConnection() throws Exception{
		connThread.closeConnection();
	}	
		
	public void pause(){
		connThread.pauseThread();
	}
	
	public void resume(){
		connThread.resumeThread();
	}
	
	public void stopThread() {
		try {
			autoRestartThreadTimer.cancel();
			closeConnection();			
			connThread.interrupt();
			connThread.join();			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Example: {0x0A, (byte)0xFF} gives "0x0A, 0xFF, ", trailing separator included; masking with
	 * 0xFF maps negative bytes into 0..255.
	 */
	public static String bytesToHex(byte[] bytes) {
		String str="";
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        str += "0x";
	        str += hexArray[v >>> 4];
	        str += hexArray[v & 0x0F];
	        str += ", ";	        
	    }
	    return str;	        
	}	

	@Override
	public synchronized void sendBytesArray(byte[] data, InetAddress address) {
		connThread.addToSend(data, address);
	}
}
