/*
 * Flashes firmware onto a device over UDP: commands and hex data go out through one DatagramSocket
 * to deviceIpAddr, and the device's replies arrive through a ReceiveUDP_Thread whose
 * onReceivePacket callback copies each datagram into rxQueue. initConnectionInfo must run first to
 * set the ports and address. updateSTM then creates the socket and receive thread once and runs an
 * UpdateRoutine on a new thread, interrupting and joining any previous one. That thread enters
 * boot mode, erases, starts the upload, sends the hex lines in batches, optionally asks for
 * verification, and reports progress and the result to the listeners, reading each reply from
 * rxQueue through receiveResponse.
 */
package ValtaTo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Logger;

public class OTA_Manager implements UDP_Listener {                              //OTA(Over-The-Air);manager of data received and sent via UDP protocol


    /**
     * Private so the single instance comes from getInstance; connection details are set later by
     * initConnectionInfo.
     */
    private OTA_Manager() {
    }

    /**
     * Listeners are called on the update thread, except when the socket cannot be bound, when
     * updateSTM calls them on the caller's thread.
     */
    public void addListener(OtaUpdateStatusListener toAdd) {    //method for adding listeners of OTA
        listeners.add(toAdd);
    }

    /**
     * txUDP_Port is both the local port the socket binds to and the device port every datagram is
     * sent to.
     */
    private int txUDP_Port;
    private int rxUDP_Port;
    private ReceiveUDP_Thread rxUDP_Thread;                     //UDP receive thread
    private DatagramSocket txSocket;
    private InetAddress deviceIpAddr;
    /**
     * Capacity 1000 with fair ordering; add on a full ArrayBlockingQueue throws
     * IllegalStateException, so onReceivePacket throws once 1000 replies are waiting unread.
     */
    private Queue<byte[]> rxQueue = new ArrayBlockingQueue<byte[]>(1000, true);   //Queue represents buffer which can store 1000 items of byte arrays and data obeys "First In First Out"(FIFO)

    /**
     * Holds the Runnable of the latest updateSTM call; a thread already running keeps its own.
     */
    private UpdateRoutine updateRoutine;
    private Thread updateThread;

    private Logger logger = Logger.getLogger("CoreLogger");
    private static OTA_Manager instance;                        //initializing Over-The-Air -manager instance
    private List<OtaUpdateStatusListener> listeners = new ArrayList<OtaUpdateStatusListener>();

    /**
     * statusUpdated gets a progress from 0 to 100 and, in the calls here, isOk true;
     * updateComplete gets the overall result.
     */
    public interface OtaUpdateStatusListener {
        void statusUpdated(int progress, boolean isOk);
        void updateComplete(boolean isOk);
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized OTA_Manager getInstance() {          //getting OTA_Manager instance
        if (instance == null) {
            instance = new OTA_Manager();
        }
        return instance;
    }

    /**
     * Must be called before updateSTM: the ports are read when the socket and receive thread are
     * first created, so later port changes do not rebind them, while a new deviceIpAddr is used by
     * the next send.
     */
    public void initConnectionInfo(int TX_UDP_Port, int RX_UDP_Port, InetAddress deviceIpAddr) {    //Connection Information initialization
        this.deviceIpAddr = deviceIpAddr;
        this.txUDP_Port = TX_UDP_Port;
        this.rxUDP_Port = RX_UDP_Port;
    }

    public void logToConsole(String msg) {      //method for log message logging to console
        logger.info(msg);
    }

    /**
     * Each command goes out as a one-byte datagram holding its value, e.g. GlobalErase as byte 3.
     */
    private enum OTA_Commands {                 //OTA service commands enumerating
        EnterBOOT(0),
        StartUpload(1),
        StartVerify(2),
        GlobalErase(3),
        FinishUpdate(4);

        private final int value;

        OTA_Commands(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Captures the arguments of one updateSTM call so each update thread works on its own lines.
     */
    class UpdateRoutine implements Runnable{        //implementation of UpdateRoutine by Runnable interface
        private boolean withVerify;
        private List<String> hexLines;

        UpdateRoutine(List<String> hexLines, boolean withVerify){
            this.withVerify = withVerify;
            this.hexLines = hexLines;
        }

        /**
         * Clearing rxQueue first drops replies left from an earlier run so they are not read as
         * answers to EnterBOOT. An interrupted run only prints the trace and calls no
         * updateComplete.
         */
        @Override
        public void run() {
            logToConsole(String.format("OTA FlashLoader started, rxQueue size: %d!", rxQueue.size()));
            boolean updateIsOk = false;
            try {
                rxQueue.clear();
                updateIsOk = updateRoutine(hexLines, withVerify);
                for (OtaUpdateStatusListener listener : listeners){
                    listener.updateComplete(updateIsOk);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The socket and receive thread are created once and reused. Each call builds its own
     * UpdateRoutine with its hexLines and withVerify.
     */
    public void updateSTM(List<String> hexLines, boolean withVerify) {

        if (txSocket == null) {
            try {
                // If binding fails, txSocket stays null, the update is reported failed and the next
                // updateSTM tries again.
                txSocket = new DatagramSocket(txUDP_Port);
                txSocket.setTrafficClass(0);                //sets the traffic class of sent packets
            } catch (SocketException e) {
                e.printStackTrace();
                for (OtaUpdateStatusListener listener : listeners){
                    listener.updateComplete(false);
                }
                return;
            }
        }
        // Created and started once; later updates reuse this thread and the port it was given.
        if (rxUDP_Thread == null) {
            rxUDP_Thread = new ReceiveUDP_Thread(rxUDP_Port);
            rxUDP_Thread.addListener(this);
            rxUDP_Thread.setDaemon(true);         //marks this thread as a daemon thread indicating that the code running in the thread will not necessarily run till the end
            rxUDP_Thread.start();
        }

        updateRoutine = new UpdateRoutine(hexLines, withVerify);
        // The old thread is interrupted and joined before the new one starts, so this call blocks
        // until the previous routine has ended.
        if (updateThread != null) {
            updateThread.interrupt();       //interrupting OTA_Manager updateThread
            try {
                updateThread.join();        //updateThread join
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        updateThread = new Thread(updateRoutine);
        updateThread.start();
    }

    /**
     * A failed send is only printed; the caller learns of it only through a missing reply.
     */
    private void sendCommand(OTA_Commands command) {     //method for sending commands to OTA service
        byte [] data = new byte[1];
        data[0] = (byte)command.getValue();

        DatagramPacket dp = new DatagramPacket(data, data.length, deviceIpAddr, txUDP_Port);
        try {
            txSocket.send(dp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the result of the hex upload, or the verify reply when withVerify is set and the
     * upload succeeded; replies to EnterBOOT, GlobalErase and StartUpload are read but not
     * checked.
     */
    private boolean updateRoutine(List<String> lines, boolean withVerify) throws InterruptedException {

        // The fixed sleeps give the device time to switch mode and erase, because receiveResponse
        // itself waits only about 50 ms. The hex send, and with withVerify the verify reply,
        // decide the result.
        sendCommand(OTA_Commands.EnterBOOT);
        Thread.sleep(300);
        receiveResponse();
        Thread.sleep(1000);

        sendCommand(OTA_Commands.GlobalErase);
        Thread.sleep(900);                          // wait for erase to complete
        receiveResponse();                          // Wait ACK and flag


        // Two replies are read after StartUpload so neither is left in rxQueue to be taken as the
        // reply to the first hex packet.
        sendCommand(OTA_Commands.StartUpload);
        receiveResponse();
        receiveResponse();

        logToConsole("Start send HEX");

        boolean res = sendHexRecords(lines.toArray(new String[lines.size()]));
        if (res && withVerify) {
            sendCommand(OTA_Commands.StartVerify);
            res = receiveResponse();
        }
        Thread.sleep(500);
        // Clearing the reference lets the next updateSTM skip the interrupt and join when this
        // routine has already finished.
        updateThread = null;

        return res;
    }

    /**
     * Polls rxQueue up to 50 times with a 1 ms sleep between checks and returns false if nothing
     * arrived. A two-character reply is read as a hex byte: "79" gives 0x79 and counts as success,
     * "1F" is logged and gives false. A reply of any other length is logged and counts as success.
     * Any exception, including an interrupt during the sleep, gives false.
     */
    private boolean receiveResponse() {
        boolean okResponse = true;
        try {
            boolean isDataAvailable = false;
            for (int i = 0; i < 50; i++)
            {
                if (rxQueue.isEmpty() == false)
                {
                    isDataAvailable = true;
                    break;
                }
                Thread.sleep(1);
            }
            if (isDataAvailable == false)
            {
                return false;
            }
            byte[] respBytes = rxQueue.remove();
            String respString = new String(respBytes);
            if (respString.length() == 2)
            {
                byte[] responceCode = new byte[2];
                if (respString.length() == 2)
                    responceCode = Utils.hexStringToByteArray(respString);
                else
                    responceCode[0] = (byte)respString.charAt(0);
                if (responceCode[0] != 0x79)
                {
                    logToConsole("Receive hex: "+ respString);
                    okResponse = false;
                }
            }
            else
            {
                logToConsole("Msg: "+ respString);
            }

        } catch (Exception send_exception) {
            logToConsole(" Exception " + send_exception.getMessage());
            return false;
        }

        return okResponse;
    }

    /**
     * Unboxes the list into a byte array, sends it once and returns the next reply; after a failed
     * send it still waits for a reply.
     */
    private boolean  trySendFirmwarePacket(List<Byte> packet_data) {    //method for trying to send flash packet of firmware to device
        byte[] bytes = new byte[packet_data.size()];

        int j = 0;
        for (Byte b:  packet_data)
        {
            bytes[j++] = b;
        }
        DatagramPacket dp = new DatagramPacket(bytes, bytes.length, deviceIpAddr, txUDP_Port);
        try {
            txSocket.send(dp);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return receiveResponse();
    }

    /**
     * Up to 10 attempts with the same bytes, stopping at the first good reply.
     */
    private boolean sendFirmwarePacket(List<Byte> packet_data) {    //method for summing up sending procedure

        boolean res = false;
        int retryCounter = 10;
        do {
            logToConsole(String.format("sendFirmwarePacket: %d", packet_data.size()));
            res = trySendFirmwarePacket(packet_data);
            retryCounter--;
        }
        while(res == false && retryCounter > 0);
        return res;
    }

    /**
     * Each line after its first character is parsed as hex bytes: byte 0 is the data size, bytes 1
     * and 2 the address, byte 3 a further header byte, and data starts at byte 4. Lines of 16 data
     * bytes at addresses 16 apart are merged into one packet of up to batch_size lines; any other
     * line is sent on its own. Returns false as soon as a packet fails all its retries.
     */
    private boolean sendHexRecords(String [] lines)
    {
        int lastProgress = -1;
        int batch_size = 16;
        int batch_num = 0;
        // A full batch is 4 header bytes, 16*16 data bytes and 1 trailing byte, 261 in all, which
        // is the initial capacity.
        List<Byte> batch_data = new ArrayList<>(batch_size*16+5);
        boolean send_batch = false;
        int prev_address = -1;
        // The loop stops before the last line, so that line is never sent; the progress below
        // divides by the same count.
        for (int i=0; i<lines.length-1; i++)
        {
            String line = lines[i];
            byte[] lineData = Utils.hexStringToByteArray(line.substring(1, line.length()));
            int dataSize = lineData[0];
            if (dataSize != 16)                                           // Not batchable data size
            {
                logToConsole(String.format("Not batchable data size (not 16 bytes): %d ", dataSize));
                // Send short lines as is
                if(batch_num != 0)
                {
                    // Before the short line goes out, the pending batch is sent with its size byte
                    // set to batch_num*16-1.
                    batch_data.set(0, (byte) (batch_num*16-1));
                    batch_data.add(lineData[lineData.length - 1]);
                    boolean res = sendFirmwarePacket(batch_data);
                    if(res == false) return false;
                    batch_num = 0;
                }
                batch_data.clear();
                for (byte b : lineData)
                {
                    batch_data.add(b);
                }
                // The short line is sent with its size byte lowered by one, so a line of 8 data
                // bytes goes out with 7.
                batch_data.set(0, (byte) (batch_data.get(0) - 1));
                send_batch = true;
                prev_address = -1;
            }
            else
            {                                                            // batchable data size
                byte addrMSB = lineData[1];
                byte addrLSB = lineData[2];
                // The address is read as unsigned: MSB 0x12 and LSB 0x30 give 4656 (0x1230), and
                // the next line must be at 4672 (0x1240) to stay in the batch.
                int addr = (addrMSB & 0xff)*256 + (addrLSB & 0xff);
                if (prev_address >= 0 && addr - prev_address != 16)
                {
                    logToConsole(String.format("Address space not 16 bytes: %d",  addr - prev_address));
                    // force new batch if address distance != 16
                    batch_data.set(0, (byte)(batch_num*16 - 1));
                    batch_data.add(lineData[lineData.length - 1]);
                    boolean res = sendFirmwarePacket(batch_data);
                    if(res == false) return false;
                    batch_num = 0;
                    prev_address = -1;
                }
                prev_address = addr;
                // A new batch starts with a placeholder size byte of 0, filled in when the batch
                // is sent, followed by the first line's two address bytes and its byte 3.
                if (batch_num == 0)
                {
                    batch_data.clear();
                    batch_data.add((byte) 0);
                    batch_data.add(addrMSB);
                    batch_data.add(addrLSB);
                    batch_data.add(lineData[3]);
                }
                // Copy data into batch queue
                for(int j = 0; j < dataSize; j++)
                {
                    batch_data.add(lineData[4 + j]);

                }
                batch_num++;
                // Sixteen lines fill the batch; resetting prev_address stops the next line from
                // being compared with this batch.
                if(batch_num == batch_size) {
                    send_batch = true;
                    prev_address = -1;
                }
            }
            if(send_batch)
            {
                if (batch_num > 0) {
                    // The size byte holds the data length minus one, so 16 lines give 16*16-1 =
                    // 255, and the last byte of the line that closed the batch is appended; a lone
                    // short line has batch_num 0 and is sent as built.
                    batch_data.set(0, (byte) (batch_num * 16 - 1));
                    batch_data.add(lineData[lineData.length - 1]);
                }
                boolean res = sendFirmwarePacket(batch_data);
                if(res == false) return false;

                send_batch = false;
                batch_num = 0;

                // Progress counts lines handled, e.g. 101 lines and i = 49 give 50; listeners hear
                // it only after a packet is sent and only when the whole-number percentage
                // changes.
                int progress = (int)(100.0f*((float)(i + 1)/((float)lines.length-1)));
                if (progress != lastProgress)
                {
                    logToConsole(String.format("Progress: %d, line: %d", progress, i));

                    for (OtaUpdateStatusListener listener : listeners){
                        listener.statusUpdated(progress, true);
                    }

                }
                lastProgress = progress;
            }
        }
        return true;
    }
    /**
     * Copies only getLength bytes, since the packet's buffer can be longer than the datagram, then
     * queues the copy for receiveResponse on the update thread.
     */
    @Override
    synchronized public void onReceivePacket(DatagramPacket packet)
    {
        logToConsole("RECEIVE packet size: " + packet.getLength());
        byte[] packetData = packet.getData();
        byte[] data = new byte[packet.getLength()];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = packetData[i];
        }
        rxQueue.add(data);
    }
}
