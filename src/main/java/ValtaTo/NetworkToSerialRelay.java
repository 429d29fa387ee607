package ValtaTo;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class NetworkToSerialRelay implements UDP_Listener, SerialPortDataListener {           //NetworkToSerialRelay initialization
    private static final int SERIAL_TX_QUEUE_SIZE = 1024;                  //size set for serial Tx (transmitter) queue
    private static final int SERIAL_RX_QUEUE_SIZE = 1024;                  //size set for serial Rx (receiver) queue
    private static final int UART_BAUDRATE = 460800;                       //UART baudrate set

    private static final int LISTENER_PORT = 14550;                          //setting Listener port index
    private static final int TRANSMITTER_PORT = 14555;                       //setting Transmitter port index

    private InetAddress localhost = null;     //address: localhost*
    private UDP_Transmitter udpTransmitter = null;                                                          //RxNetwork -> UDP_Receiver, TxNetwork -> UDP_Transmitter
    private UDP_Receiver udpReceiver = null;


    private OutputStream outStream;
    private InputStream inStream;
    private SerialPort serialPort = null;
    Object serialPortLock = new Object();

    /**
     * Observers are notified on whichever thread opens or closes the port.
     */
    private BooleanProperty isSerialClosed = new SimpleBooleanProperty(true);  //property responsible for state of Serial-port mentioned as "true" (initially is true)

    private static NetworkToSerialRelay instance = null;
    private Logger logger = Logger.getLogger("CoreLogger");

    private NetworkToSerialRelay() {
        logger.log(Level.INFO, "NetworkToSerialRelay constructor started");

        try {
            // If this fails, localhost stays null and later UDP sends get a null address.
            localhost = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * UDP links are created lazily on the first serial data event, not on open. Both are guarded
     * by the udpTransmitter check alone. If startConnection throws, the objects stay set and
     * nothing retries until closePort clears them.
     */
    private void openUdpConnections(){
        if (udpTransmitter == null)
        {
            udpTransmitter = new UDP_Transmitter(LISTENER_PORT);
            udpReceiver = new UDP_Receiver(TRANSMITTER_PORT, this);
            try {
                udpReceiver.startConnection();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "NetworkToSerialRelay can't start udpReceiver", e);
                e.printStackTrace();
            }
        }
    }

    public static NetworkToSerialRelay getInstance(){                    //getting instance of NetworkToSerialRelay
        if (instance == null)
        {
            instance = new NetworkToSerialRelay();
        }
        return instance;
    }

    public enum ConnectionStatus {                          //possible ConnectionStatus-es
        Connected,                                          //port opened successfully
        AlreadyConnected,
        Busy,                                               //port could not be opened
        Error,
        NotFound,                                           //port not found
        NotSelected
    }

    public String[] getAvailableSerialPorts() {              //creates array with names of available comm-ports

        SerialPort[] ports = SerialPort.getCommPorts();
        String[] resArray = new String[ports.length];

        for(int i = 0; i < ports.length; i++) {
            resArray[i] = ports[i].getSystemPortName();
        }

        return resArray;
    }

    /**
     * Returns false if no port is open or the reopen does not report Connected. Closing also drops
     * the UDP links; they are rebuilt on the next serial data.
     */
    public boolean reopenCurrentPort( ) {       //method for reopening comm-port if comm-port is set
        String port;
        if((port = getCurrentPortName()) != null) {     //close current port
            closePort();                                //then try to open it again if not fails
            ConnectionStatus status = openPort(port);

            if(status == ConnectionStatus.Connected)
                return true;

            return false;
        }
        return false;
    }

    public BooleanProperty isSerialPortClosed() {
        return isSerialClosed;
    }

    /**
     * The UDP links are torn down only when a serial port is open. With no port open this call
     * does nothing.
     */
    public void closePort() {                   //method for closing comm-port
        synchronized (serialPortLock) {
            if(serialPort != null) {            //if comm-port was opened
                serialPort.removeDataListener();    //first, so that no serial event opens the UDP links again
                try {
                    if (udpTransmitter != null)
                    {
                        udpTransmitter.stopThread();    //its restart timer and thread end too
                    }
                    if (udpReceiver != null)
                    {
                        udpReceiver.stopThread();       //waits for a packet being written to the port
                    }
                } catch (Exception e) {         //if handled exception (occurred error)
                    e.printStackTrace();
                }

                udpTransmitter = null;
                udpReceiver = null;
                serialPort.closePort();
                isSerialClosed.setValue(true);

                serialPort = null;              //not opened port


            }
        }

    }

    public  String getCurrentPortName(){        //get current port name (if port is not null)
        if (serialPort != null){
        return serialPort.getSystemPortName();
        }
        return null;
    }

    ///UART callbacks///

    ////////////////////////////////////////////
    //---- Methods for handling UART data ----//
    ////////////////////////////////////////////
    @Override
    public int getListeningEvents() {          //configure the type of events the listener will be used (receiving)
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {    //if didn't receive data
            return;                              //ignore all events
        }

        openUdpConnections();

        int availableCount = serialPort.bytesAvailable();
        if (availableCount > 0)
        {
            byte[] newData = new byte[availableCount];
            int numRead = serialPort.readBytes(newData, newData.length);
            if (numRead > 0)
            {
                // Trims to the bytes actually read, so no unfilled tail is relayed.
                byte[] bufferToSend = new byte[numRead];
                System.arraycopy(newData, 0, bufferToSend, 0, numRead);
                udpTransmitter.sendBytesArray(bufferToSend, localhost);
            }
        }
    }

    public ConnectionStatus openPort(String portName) {

        synchronized (serialPortLock) {
            if(portName == null) {
                return ConnectionStatus.NotFound;
            }

            // A previously open port is closed here, but its UDP links are kept, unlike in
            // closePort.
            if(serialPort != null) {
                serialPort.closePort();
                isSerialClosed.setValue(true);
                serialPort = null;
            }

            for(SerialPort sp : SerialPort.getCommPorts()) {

                if(sp.getSystemPortName().equals(portName)) {
                    serialPort = sp;
                    serialPort.setBaudRate(UART_BAUDRATE);

                    // 8 data bits, 1 stop bit, no parity, at UART_BAUDRATE.
                    serialPort.setNumDataBits(8);
                    serialPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
                    serialPort.setParity(SerialPort.NO_PARITY);
                    boolean res = serialPort.openPort(0, SERIAL_TX_QUEUE_SIZE, SERIAL_RX_QUEUE_SIZE);

                    if(!res)
                    {
                        // Clearing the reference makes getCurrentPortName return null after a
                        // failed open.
                        serialPort = null;
                        return ConnectionStatus.Busy;
                    }
                    isSerialClosed.setValue(false);

                    // The listener is registered only after a successful open. Data events then
                    // drive serialEvent.
                    serialPort.addDataListener(this);
                    return ConnectionStatus.Connected;
                }
            }
            // By this point any earlier port has already been closed.
            return ConnectionStatus.NotFound; // no matching port
        }
    }

    public void onReceivePacket(DatagramPacket packet)
    {
        if (serialPort != null)
        {
            // Writes only getLength bytes, since the getData buffer can be larger than the
            // datagram.
            serialPort.writeBytes(packet.getData(), packet.getLength());
        }
    }
}
