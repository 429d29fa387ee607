package ValtaTo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Receives datagrams on one port into a single reused packet and hands each one to all listeners
 * in turn.
 */
public class ReceiveUDP_Thread extends Thread { 
	private int UDP_Port;
	private DatagramSocket socket;
	private boolean closed = false;
	private DatagramPacket inPacket;
	private byte[] inputBuffer;
	
	/**
	 * Datagrams longer than 1024 bytes are truncated to this size on receive.
	 */
	private static final int BUFFER_SIZE = 1024;
	
	// Logger
	private Logger logger = Logger.getLogger("CoreLogger");
	
	private List<UDP_Listener> listeners = new ArrayList<UDP_Listener>();
	
	//Добавить получателей данных
    public void addListener(UDP_Listener toAdd) {
    	logger.info(String.format("ValtaTo:ReceiveUDP_Thread(), port %d", UDP_Port));
        listeners.add(toAdd);
    }
	
	//конструктор
	public ReceiveUDP_Thread(int UDP_Port) {
		super();
		this.UDP_Port = UDP_Port;
	}
	
	//Закрыть соединение
	public synchronized void closeConnection() {
		// Closed before run() has made the socket: the flag keeps it from being made.
		closed = true;
		if (socket != null)
			socket.close();
	}
	
	//Выполнение
	public void run() 
	{
	 	// Calling closeConnection from another thread makes receive throw, and that exception ends
	 	// the loop through the catch below.
	 	try 
		{
	 		inputBuffer = new byte[BUFFER_SIZE];
		
	 		SocketAddress socketAddr = new InetSocketAddress(UDP_Port);
	 		
	 		//Создаем несвязанный сокет, чтобы установить ReuseAddress до bind
	 		synchronized (this) {
	 			if (closed)
	 				return;
	 			socket = new DatagramSocket(null);
	 			socket.setReuseAddress(true);        // set the reuse address on
	 			socket.bind(socketAddr);
	 		}
	 		
	 		socket.setTrafficClass(0);
		 	
	 		//Собираем объект для приема
	 		inPacket = new DatagramPacket(inputBuffer, inputBuffer.length);
	 		
	 		logger.info(String.format("ValtaTo:ReceiveUDP_Thread create listen socket, port %d", UDP_Port));
		    	
	 		while(true)
	 		{
	 			socket.receive(inPacket);
	 			
	 			//Рассылаем получателям принятое сообщение.
	 			//принятое сообщение сохраняется в поле inPacket, поэтому надо быстро обработать пакет.
	 			for(UDP_Listener listener : listeners) {
	 				// Each listener is guarded separately, so one failing listener neither skips
	 				// the rest nor stops receiving.
	 				try {
	 					// Every listener gets the same packet object, whose data is overwritten by
	 					// the next receive, so bytes that are kept must be copied.
	 					listener.onReceivePacket(inPacket);
	 				}
					catch(Exception e) {
						//если на клиентской стороне вызвалось исключение, то просто печатаем его и продолжаем
			    		e.printStackTrace();
					}
	 			}
		    	
	 			//Спим немножечко, чтобы дать другим возможность поработать
		    	sleep(0, 5);	    		    		    	    						
			}	
	 	}
		catch (Exception e) 
		{
			// The socket is null if the failure happened before it was created.
			if(socket != null) 
				socket.close();
			logger.info(String.format("UDP RX thread interrupted!"));    		
            e.printStackTrace();    		    		
        }
	}
 }
