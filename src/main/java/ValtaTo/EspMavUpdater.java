/*
 * Sends a firmware image to a device over MAVLink as a singleton that reacts to LOG_REQUEST_DATA
 * replies. flashFirmware loads the file and starts a fixed-rate timer; each tick sends either a
 * start packet (size, MD5 and the first bytes) or the next data chunk, then result requests and
 * reboot tokens once all bytes are out. onReceiveMavPacket runs on the receiving side and moves
 * nextAddress to the offset the device reports, so the next tick continues from there. Both paths
 * share their state under nextAddressLock, and listeners and progressProp report start, progress,
 * failures and the final result.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_log_data;
import com.MAVLink.common.msg_log_request_data;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class EspMavUpdater implements PacketsSubscriber {
    @Override
    public void onReceiveMavPacket(MAVLinkPacket mavPacket, int connectionID) {
        // Replies are ignored unless a transfer is running, so stray packets after cancellation
        // change nothing.
        if((isTxTimerRunning) && (mavPacket.msgid == msg_log_request_data.MAVLINK_MSG_ID_LOG_REQUEST_DATA)) {
            msg_log_request_data msg = new msg_log_request_data();
            msg.unpack(mavPacket.payload);
            synchronized (nextAddressLock) {
                // The first reply after a start must echo the offset the start packet set, e.g.
                // 53, before data chunks begin; any other offset stops the transfer.
                if(zeroAddrInitializedReplyReceived == false) {
                    zeroAddrInitializedReplyReceived = true;
                    if(nextAddress == (int)msg.ofs) {
                        for (EspMavUpdaterListener listener : listeners) {
                            listener.updateStarted();
                        }
                    }
                    else {
                        for (EspMavUpdaterListener listener : listeners) {
                            if(nextAddress == 0)
                                listener.updateNotEnoughSize();
                            else
                                listener.updateNeedRestartFlashing();
                        }
                        cancelTxTimer();
                    }
                }
                else {
                        // An offset outside 0..length is logged and dropped, leaving nextAddress
                        // unchanged.
                        if (msg.ofs < 0 || msg.ofs > firmwareData.length) {
                            logger.info("Wrong offset: " + msg.ofs + ", data len: " + firmwareData.length);
                            return;
                        }
                        // The device's offset overrides the sender's position, so a device that
                        // asks for an earlier offset gets those bytes resent on the next tick.
                        nextAddress = (int)msg.ofs;
                        if (nextAddress == (firmwareData.length)) {
                            isUpdateResultReceived = true;
                            // When the reported offset equals the image length, a positive count
                            // means success and zero means failure.
                            isUpdateSuccess = msg.count > 0;
                            // Listeners hear the result only once even if the device repeats its
                            // final reply.
                            if(!resultReportedToListeners) { 
                                for (EspMavUpdaterListener listener : listeners) {
                                    listener.updateFinished(isUpdateSuccess);
                                }
                                logger.info("isUpdateResultReceived: " + String.valueOf(isUpdateSuccess));
                                resultReportedToListeners = true;
                            }
                            // On success the timer keeps running so ticks send reboot tokens; only
                            // failure stops it here.
                            if(isUpdateSuccess == false) {
                                cancelTxTimer();
                            }
                        }
                }
            }
        }
    } // end of "public void onReceiveMavPacket(MAVLinkPacket mavPacket, int connectionID)"

    /**
     * Guards the single updateFinished report per transfer.
     */
    private volatile boolean resultReportedToListeners = false;
    private TimerTask txTimerTask;
    private Timer txTimer;
    private boolean zeroAddrInitializedReplyReceived;
    /**
     * Next firmware byte offset to send; written by both the timer tick and the reply handler.
     */
    private int nextAddress;
    /**
     * Serialises the timer thread and the packet-receiving thread over the transfer state.
     */
    private final Object nextAddressLock = new Object();
    private byte firmwareData[];
    private long startTokenResendCount = 0;
    private boolean isUpdateResultReceived;
    private boolean isUpdateSuccess;
    private long rebootTokenResendCount = 0;
    private long resultRequestsResendCount = 0;
    private boolean isTxTimerRunning = false;

    /**
     * Limits on ticks spent on start packets, result requests and reboot tokens before the timer
     * is stopped.
     */
    private static final int MAX_START_TOKEN_RESENDS = 40;
    private static final int MAX_RESULT_REQUEST_RESENDS = 400;
    private static final int MAX_REBOOT_TOKEN_RESENDS = 40;

    /**
     * Payload bytes per data packet; the start packet shares this budget with its header.
     */
    private static final int MAX_PACKET_DATA_SIZE = 90;

    /**
     * Callbacks arrive on the timer thread or the packet-receiving thread, while nextAddressLock
     * is held.
     */
    public interface EspMavUpdaterListener {
    	void updateStarted();
    	void updateNotRespond();
        void updateDisconnectedAfterStart();
    	void updateNotEnoughSize();
    	void updateFinished(boolean isSuccess);
    	void updateNeedRestartFlashing();
        void updateProgress(float progress);
        void updateCancelled();
        void updateNeedStopDroneFlight();
    }
    private List<EspMavUpdaterListener> listeners = new ArrayList<EspMavUpdaterListener>();

    public void addListener(EspMavUpdaterListener toAdd) {
    	listeners.add(toAdd);
    }

    public void clearListeners() { listeners.clear(); }

    private Logger logger = Logger.getLogger("CoreLogger");
    private PacketsTransmitter transmitter;

    /**
     * Registers for LOG_REQUEST_DATA packets at construction, so replies reach this instance from
     * the first transfer on.
     */
    private EspMavUpdater() {
        transmitter = ConnectionsManager.getInstance();
        PacketsCommutator.addSubscriber(this, msg_log_request_data.MAVLINK_MSG_ID_LOG_REQUEST_DATA);
    }

    private static EspMavUpdater instance = null;
    /**
     * Created lazily on first call; every caller shares the same transfer state.
     */
    public static EspMavUpdater getInstance() {
        if(instance == null) {
            instance = new EspMavUpdater();
        }
        return instance;
    }
    
    /**
     * Holds progress as a fraction from 0 to 1 and is reset to 0 when the timer stops.
     */
    private DoubleProperty progressProp = new SimpleDoubleProperty();
    public DoubleProperty progressProperty() { return progressProp; }
    
    /**
     * Also called from inside the timer task; cancelling there lets the current tick finish and
     * prevents further ticks.
     */
    private void cancelTxTimer() {
        if (txTimer != null)
            txTimer.cancel();
        isTxTimerRunning = false;
        progressProp.setValue(0);
    }
    /**
     * Sends a packet at offset 0 with count 2, which differs from the counts 0 and 1 used at the
     * end of a transfer, and then notifies listeners.
     */
    public void cancelFlashing() {
        cancelTxTimer();
        byte[] data = new byte[2];
        sendMavMsg((short)2, 0, data);
        for (EspMavUpdaterListener listener : listeners) {
            listener.updateCancelled();
        }
    }

    /**
     * Rejects any range reaching past the array, then copies the bytes as unsigned values into the
     * message.
     */
    private void sendMavMsg(short count, long ofs, byte data[]) {
        if(ofs + count > data.length) {
            logger.info("Wrong data len: " + data.length + ", offset + count = " + (ofs + count));
            return;
        }
        msg_log_data msg = new msg_log_data();
        msg.ofs = ofs;
        msg.count = count;
        for(int i = 0; i < msg.count; ++i)
            msg.data[i] = (short)(data[(int) msg.ofs + i] & 0xFF);
        MAVLinkPacket packet = msg.pack();
        // Component id and connection 0 are fixed for every packet this class sends.
        packet.compid = 0;
        int connectionID = 0;
        transmitter.sendMavlinkPacket(packet, connectionID);
    }

    public boolean isRunning() {
        return isTxTimerRunning;
    }

    private int percentProgress = 0;
    public void flashFirmware(File file, final int packetsDelayMs) {
        // A call made while a transfer is running is ignored, so a second image cannot interrupt
        // the first.
        if(isTxTimerRunning == false) {
            // The whole file is read into memory; if reading fails, the stack trace is printed and
            // no transfer starts.
            byte binaryData[] = new byte[(int) file.length()];
            try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
                dis.readFully(binaryData);
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            logger.info("OTA data size: " + binaryData.length);

            // copy data to remember it
            firmwareData = binaryData.clone();
            

            // === start
            final msg_log_data msg = new msg_log_data();
            // Every counter and flag is reset so a new transfer does not inherit the previous
            // one's result or resend counts.
            zeroAddrInitializedReplyReceived = false;
            nextAddress = 0;
            isUpdateResultReceived = false;
            isUpdateSuccess = false;
            msg.ofs = nextAddress;
            percentProgress = 0;
            resultReportedToListeners = false;
            resultRequestsResendCount = 0;
            startTokenResendCount = 0;
            rebootTokenResendCount = 0;
            txTimer = new Timer();
            txTimerTask = new TimerTask() {
                public void run() {
                    synchronized (nextAddressLock) {
                        // Ending by reboot token count stops quietly after 40 tokens, without any
                        // listener call.
                        if(rebootTokenResendCount >= MAX_REBOOT_TOKEN_RESENDS) {
                            cancelTxTimer();
                            logger.info("max rebootTokenResendCount");
                            return;
                        }
                        // After 400 result requests with no final reply, the device is reported as
                        // disconnected.
                        if(resultRequestsResendCount >= MAX_RESULT_REQUEST_RESENDS) {
                            cancelTxTimer();
                            for (EspMavUpdaterListener listener : listeners) {
                                listener.updateDisconnectedAfterStart();
                            }
                            logger.info("max resultRequestsResendCount");
                            return;
                        }                        
                        msg_log_data msg = new msg_log_data();
                        // Data chunks are sent only after the device confirmed the start packet;
                        // until then every tick repeats the start packet.
                        if (zeroAddrInitializedReplyReceived) {
                                // send data bytes to ESP
                                msg.ofs = nextAddress;
                                // Chunk length is the remaining bytes capped at 90; e.g. length
                                // 200 at offset 143 gives 57, then offset 200 gives 0.
                                msg.count = (short) (Math.min(MAX_PACKET_DATA_SIZE, (firmwareData.length - msg.ofs)));
                                for(int i = 0; i < msg.count; ++i) {
                                    msg.data[i] = (short)(firmwareData[(int) msg.ofs + i] & 0xFF);
                                }

                                // Once nothing is left, the packet at offset equal to the length
                                // carries count 1 as a reboot token after the result arrived, or
                                // count 0 as a result request before it.
                                if (msg.count <= 0) {
                                    // all data sent
                                    if(isUpdateResultReceived == true) {
                                        // reboot ESP
                                        msg.count = 1;
                                        ++rebootTokenResendCount;
                                        logger.info("Send reboot token: " + rebootTokenResendCount);
                                    } else {
                                        // send update result request
                                        msg.count = 0;
                                        ++resultRequestsResendCount;
                                        logger.info("Send update result request: " + resultRequestsResendCount);
                                    }
                                } else {
                                    // nextAddress advances at send time, so without replies the
                                    // ticks keep sending consecutive chunks.
                                    nextAddress = nextAddress + msg.count;
                                    // Progress uses the chunk's start offset; e.g. offset 530 of
                                    // 1000 bytes gives 0.53, and listeners are called only when
                                    // the whole percent changes.
                                    float progress = (float)msg.ofs / (float)(firmwareData.length);
                                    int percents = ((int)(progress * 100));
                                    if(percents != percentProgress) {
                                            percentProgress = percents;
                                            progressProp.setValue(progress);                                           
                                            for (EspMavUpdaterListener listener : listeners) {
                                                    listener.updateProgress(progress);
                                            }
                                    }
                                }
                                // transmit data packet
                                MAVLinkPacket packet = msg.pack();
                                int connectionID = 0;
                                packet.compid = 0;
                                transmitter.sendMavlinkPacket(packet, connectionID);
                                
                        } else {
                                // putLong writes big-endian, so index 7 is the least significant
                                // byte; the four lowest bytes go out least significant first, e.g.
                                // 300000 becomes E0 93 04 00.
                                long fwSize = firmwareData.length;
                                byte[] sizeArr = ByteBuffer.allocate(8).putLong(fwSize).array();
                                // send firmware size to ESP
                                msg.data[0] = (short) (sizeArr[7] & 0xFF);
                                msg.data[1] = (short) (sizeArr[6] & 0xFF);
                                msg.data[2] = (short) (sizeArr[5] & 0xFF);
                                msg.data[3] = (short) (sizeArr[4] & 0xFF);
                                // send firmware md5 to ESP
                                try {
                                        // The MD5 is taken over the bytes read in this call; 32
                                        // characters of its hex string are sent as ASCII, followed
                                        // by a zero.
                                        MessageDigest md = MessageDigest.getInstance("MD5");
                                        byte[] md5Bytes = md.digest(binaryData);
                                        String md5Str =  Utils.toHexString(md5Bytes);
                                        logger.info("Firmware MD5: " + md5Str);
                                        for(int i=0; i<32; i++)
                                            msg.data[4+i] = md5Str.getBytes()[i];
                                        msg.data[4+32] = 0; // terminating zero for cpp string
                                } catch (NoSuchAlgorithmException e) {
                                        e.printStackTrace();
                                }
                                // send first block of firmware data to ESP
                                msg.count = MAX_PACKET_DATA_SIZE - 4 - 32 - 1;
                                msg.ofs = 0;
                                for(int i = 0; i < msg.count; ++i)
                                    msg.data[4+32+1+i] = (short)(firmwareData[(int) msg.ofs + i] & 0xFF);
                                // nextAddress is set to 53, the offset the device's first reply
                                // must echo.
                                nextAddress = msg.count;

                                // transmit
                                MAVLinkPacket packet = msg.pack();
                                int connectionID = 0;
                                packet.compid = 0;
                                transmitter.sendMavlinkPacket(packet, connectionID);

                                ++startTokenResendCount;
                                // The check follows the send, so 41 start packets go out before
                                // updateNotRespond is reported.
                                if(startTokenResendCount > MAX_START_TOKEN_RESENDS) {
                                    for (EspMavUpdaterListener listener : listeners) {
                                            listener.updateNotRespond();
                                    }
                                    cancelTxTimer();
                                }
                        }
                    } // end synchronized
                } // end public void run()
            }; // end TimerTask()

            isTxTimerRunning = true;
            // The first tick runs at once and the next ones every packetsDelayMs; Timer rejects a
            // period that is not positive.
            txTimer.scheduleAtFixedRate(txTimerTask, 0, packetsDelayMs);

        } // end if(isTxTimerRunning == false)
    } // end public void flashFirmware(File file, int packetsDelayMs)
} // end class EspMavUpdater
