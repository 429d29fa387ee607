/*
 * Wraps a daemon receive thread bound to one port and one listener. stopThread closes the thread's
 * connection, interrupts it and joins, so it blocks until the thread ends.
 */
package ValtaTo;

public class UDP_Receiver {

	private int udpPort;
	private ReceiveUDP_Thread connThread;

	public UDP_Receiver(int udpPort, UDP_Listener listener) {
		connThread = new ReceiveUDP_Thread(udpPort);
		connThread.addListener(listener);
		connThread.setDaemon(true);
		this.udpPort = udpPort;
	}

	public void startConnection() throws Exception{
		connThread.start();
	}

	public void closeConnection() throws Exception{
		connThread.closeConnection();
	}
	
	public void stopThread() {
		try {
			this.closeConnection();
			connThread.interrupt();
			connThread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
