/*
 * Streams firmware records, given as hex text lines, to an STM device over MAVLink, and follows
 * the device's replies until it reports a result. Each outgoing msg_log_data carries a line index
 * in ofs and a line count in count. Each reply is a msg_log_request_data whose count is a command
 * code and whose ofs is its argument. flashFirmware starts a thread running UpdateRoutine, which
 * calls sendHexRecords for up to five attempts. Each attempt sends a start packet until
 * acknowledged, then record packets, then an MD5 packet until a finish reply. onReceiveMavPacket
 * steers the sender through volatile flags and indices changed under _nextLineLock, such as
 * rewinding _nextLineIndex on a repeat request.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_log_data;
import com.MAVLink.common.msg_log_request_data;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * Sends STM firmware from hex strings via MavLink
 */
public class StmMavUpdater implements PacketsSubscriber {

    /**
     * Reply codes arrive in the count field of msg_log_request_data; for this one, ofs 1 means the
     * device accepted the start packet.
     */
    private static final int OTA_START_REPLY_CMD = 1;

    /**
     * Device asks for a resend starting at the line index in ofs; asking for the same index again
     * in a row feeds the watchdog.
     */
    private static final int OTA_REPEAT_REQUEST_CMD = 2;

    /**
     * Device is busy: resend from the line in ofs, with a larger growth of the delay than a plain
     * repeat.
     */
    private static final int OTA_NOT_READY_CMD = 3;

    /**
     * Sent while the device is still writing after the MD5 packet; the sender waits 100 ms and
     * sends the MD5 packet again.
     */
    private static final int OTA_FLASHING_YET_CMD = 4;

    private static final int OTA_FINISHED_CMD = 5;

    /**
     * Checked by the sender before each step; reaching it ends the attempt with NEED_RESTART.
     */
    private static final int REPLY_REQUESTS_WATCHDOG_LIMIT = 10;

    /**
     * The pause between packets is reset to this at each attempt and after each unanswered MD5
     * request.
     */
    private static final int DEFAULT_DELAY_MS = 20;

    /**
     * Each processed line shrinks the pause by 0.1% only while it is above 14 ms; e.g. 20 ms falls
     * to about 14 ms after roughly 357 lines (20 × 0.999^357 ≈ 14).
     */
    private static final int MIN_DELAY_MS = 14;

    /**
     * Replies grow the pause only while it is below 40 ms; the check comes before scaling, so 39
     * ms × 1.1 gives 42.9 ms.
     */
    private static final int MAX_DELAY_MS = 40;

    /**
     * Set by the start reply and cleared by the sender once it has seen it.
     */
    private volatile boolean _startAckReceived = false;

    /**
     * Gates onReceiveMavPacket so that replies are ignored outside a run.
     */
    private volatile boolean _isUpdating = false;

    private volatile boolean _isFinished = false;

    private volatile boolean _isFinishSuccessfully = false;

    /**
     * Set by the flashing-yet reply and cleared by the sender after its 100 ms wait.
     */
    private volatile boolean _isFlashingYetReceived = false;

    /**
     * True from flashFirmware until the routine ends or stop() is called; the send loops poll it.
     */
    private volatile boolean _isRunning = false;

    /**
     * Index of the first line the next packet covers, sent as its ofs; advanced by the lines each
     * packet carries and rewound by device replies.
     */
    private volatile int _currentBatchLine = 0;

    private volatile int _nextLineIndex = 0;

    private volatile int _prevRequestedLineIndex = 0;

    private volatile int _watchdogCounter = 0;

    /**
     * Held by the reply handler and by the sender's per-line step, so a rewind is not overwritten
     * halfway through a line.
     */
    private final Object _nextLineLock = new Object();

    /**
     * Current pause in milliseconds, scaled by both threads.
     */
    private float _dynamic_delay_ms;

    private Logger logger = Logger.getLogger("CoreLogger");

    /**
     * Recreated at the start of each attempt; updateFirmwareMD5 skips hashing while it is null.
     */
    private MessageDigest md = null;

    private PacketsTransmitter transmitter;

    /**
     * Private, so getInstance is the way in; subscribes to log-request packets, which carry the
     * device's replies.
     */
    private StmMavUpdater() {
        transmitter = ConnectionsManager.getInstance();
        PacketsCommutator.addSubscriber(this, msg_log_request_data.MAVLINK_MSG_ID_LOG_REQUEST_DATA);
    }

    /**
     * Callbacks run on the update thread, not on the caller's thread.
     */
    public interface StmMavUpdaterListener {
        public void stmUpdateStarted();
        /**
         * Called when five start packets got no acceptance.
         */
        public void stmUpdateNotRespond();
        public void stmUpdateFinished(FlashingResultStatus status);
        public void stmUpdateProgress(float progress);
    }

    /**
     * Result of one sendHexRecords attempt; only NEED_RESTART makes run() try again.
     */
    private enum SendStatus {
        COMPLETED,
        STOPPED,
        FAILED,
        NEED_RESTART;
    }

    /**
     * DISCONNECTED means no finish reply came after 50 MD5 requests.
     */
    public enum FlashingResultStatus {
        COMPLETED,
        FAILED,
        DISCONNECTED;
    }

    private List<StmMavUpdaterListener> listeners = new ArrayList<StmMavUpdaterListener>();
    public void addListener( StmMavUpdaterListener toAdd ) {
        listeners.add(toAdd);
    }
    public void clearListeners() {
        listeners.clear();
    }
    
    private static StmMavUpdater instance = null;
    /**
     * Creates the single instance on first use.
     */
    public static StmMavUpdater getInstance()
    {
        if(instance == null)
            instance = new StmMavUpdater();
        return instance;
    }

    @Override
    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        // Only log-request packets during an update are handled; the payload is dispatched on its
        // count field while _nextLineLock is held.
        if(_isUpdating && packet.msgid == msg_log_request_data.MAVLINK_MSG_ID_LOG_REQUEST_DATA) {
            msg_log_request_data msg = new msg_log_request_data();
            msg.unpack(packet.payload);
            synchronized(_nextLineLock)
            {
                switch((int) msg.count)
                {
                    case OTA_START_REPLY_CMD:
                    {
                        // Any start reply is recorded, but only ofs 1 counts as acceptance.
                        _startAckReceived = (msg.ofs == 1);
                        logger.info("STM mav OTA start ACK received, ofs: " + String.valueOf(msg.ofs));
                        break;
                    }
                    case OTA_REPEAT_REQUEST_CMD:
                    {
                        // ofs is a long; values outside 0..Integer.MAX_VALUE are dropped before
                        // the int cast.
                        if(!isLineIndex(msg.ofs))
                            break;
                        if(_dynamic_delay_ms < MAX_DELAY_MS) 
                            _dynamic_delay_ms *= 1.02f;
                        _nextLineIndex = (int) msg.ofs;
                        if (_prevRequestedLineIndex == _nextLineIndex) 
                            _watchdogCounter++;
                        else 
                        {
                            _prevRequestedLineIndex = _nextLineIndex;
                            _watchdogCounter = 0;
                        }
                        // Rewinding both indices makes the sender resend from this line on its
                        // next step.
                        _currentBatchLine = _nextLineIndex;
                        logger.info(String.format("STM mav OTA repeat request, line: %d", _nextLineIndex));
                        break;
                    }
                    case OTA_NOT_READY_CMD:
                    {
                        if(!isLineIndex(msg.ofs))
                            break;
                        if(_dynamic_delay_ms < MAX_DELAY_MS)
                            _dynamic_delay_ms *= 1.1f;
                        _nextLineIndex = (int) msg.ofs;
                        _currentBatchLine = _nextLineIndex;
                        logger.info(String.format("STM mav OTA wait and repeat, _nextLineIndex = %d", _nextLineIndex));
                        break;
                    }
                    case OTA_FLASHING_YET_CMD:
                    {
                        logger.info("STM mav OTA not finished, flashing yet...");
                        _isFlashingYetReceived = true;
                        break;
                    }
                    case OTA_FINISHED_CMD:
                    {
                        // ofs 1 means success; _isFinished is set last so the result is in place
                        // when the sender sees it.
                        _isFinishSuccessfully = (msg.ofs == 1);
                        if(_isFinishSuccessfully) logger.info("STM mav OTA finished SUCCESSFULLY!");
                        else logger.info("STM mav OTA failed!");
                        _isFinished = true;
                        break;
                    }
                }
            }
        }
    }

    private static boolean isLineIndex(long ofs) {
        return ofs >= 0 && ofs <= Integer.MAX_VALUE;
    }

    /**
     * Body of the update thread.
     */
    class UpdateRoutine implements Runnable {

        private List<String> hexLines;

        UpdateRoutine(List<String> hexLines) {
            this.hexLines = hexLines;
        }

        @Override
        public void run() {
            _isUpdating = true;
            // Up to 5 full attempts, each after a watchdog restart. Any other status ends the run.
            // When the last attempt also needs a restart, the update is reported failed.
            int restartCounter = 5;
            SendStatus status = SendStatus.NEED_RESTART;
            while(restartCounter > 0) {
                // Progress restarts from 0 for each attempt.
                progressProp.setValue(0);
                status = sendHexRecords(hexLines.toArray(new String[hexLines.size()]));
                if(status != SendStatus.NEED_RESTART)
                    break;
                logger.info(String.format("STM mav OTA WATCHDOG restarting (line: %d)!", _prevRequestedLineIndex));
                restartCounter--;
            }
            // Other statuses have already notified listeners inside sendHexRecords, except
            // STOPPED, which reports nothing.
            if(status == SendStatus.NEED_RESTART) {
                for (StmMavUpdaterListener listener : listeners) {
                    listener.stmUpdateFinished(FlashingResultStatus.FAILED);
                }
            }
            // Clearing _isRunning lets flashFirmware start a new update.
            _isUpdating = false;
            _isRunning = false;
        }
    }

    /**
     * Only clears the flag; the update thread returns STOPPED at its next check, so it may still
     * send one more packet.
     */
    public void stop()
    {
        _isRunning = false;
        progressProp.setValue(0);
    }

    private UpdateRoutine updateRoutine = null;
    private Thread updateThread = null;
    /**
     * Ignored while a run is active; otherwise each call starts one background thread.
     */
    public void flashFirmware(List<String> hexLines)
    {
        if(_isRunning) return;
        _isRunning = true;
        updateRoutine = new UpdateRoutine(hexLines);
        updateThread = new Thread(updateRoutine);
        updateThread.start();
    }

    private byte[] getBytes(List<Byte> packet_data)
    {
        byte[] bytes = new byte[packet_data.size()];
        int j = 0;
        for (byte b : packet_data)
            bytes[j++] = b;
        return bytes;
    }

    /**
     * Payload goes in data from index 0, its CRC32 in data[85..88] and its length in data[89]; ofs
     * is the first line index and count is the number of lines.
     */
    private void sendFirmwarePacket(List<Byte> packet_data, int lineIndex, int linesCount)
    {
        byte[] bytes = getBytes(packet_data);
        msg_log_data msg = new msg_log_data();
        msg.ofs = lineIndex;
        msg.count = (short) linesCount;
        int i;
        for(i = 0; i < packet_data.size(); i++)
            msg.data[i] = (short) (bytes[i] & 0xff);
        msg.data[89] = (short)packet_data.size();

        //checksum calculating
        CRC32 crc = new CRC32 ();
        crc.update(bytes);
        long crc32_value = crc.getValue();
        // putLong writes big-endian, so bytes 4..7 hold the 32-bit CRC; reading them from index 7
        // down stores it low byte first, e.g. 0x11223344 gives data[85..88] = 44 33 22 11.
        byte[] crc32_bytes = ByteBuffer.allocate(Long.BYTES).putLong(crc32_value).array();
        for(i = 0; i < 4; i++)
            msg.data[85+i] = (short) (crc32_bytes[7-i] & 0xff);

        MAVLinkPacket packet = msg.pack();
        // Always sent on connection 0 with component id 1.
        int _default_connection_id = 0;
        packet.compid = 1;
        transmitter.sendMavlinkPacket(packet, _default_connection_id);
    }

    /**
     * Progress as a fraction from 0 to 1; it is set from the update thread.
     */
    private DoubleProperty progressProp = new SimpleDoubleProperty();
    public DoubleProperty progressProperty() {
        return progressProp;
    }

    /**
     * Hashes count = size byte + 1 bytes, starting at index 1 of the packet, and returns count;
     * because packets store size minus one, a five-line batch (size byte 79) hashes 80 bytes.
     */
    private int updateFirmwareMD5(List<Byte> packet_data)
    {
        if(md != null)
        {
            int count = packet_data.get(0) + 1;
            md.update(getBytes(packet_data), 1, count);
            return count;
        }
        return 0;
    }

    /**
     * Runs one full attempt. Each line is hex text whose first character is skipped; once decoded,
     * byte 0 is the data length, bytes 1-2 the address, byte 3 a type and the last byte a
     * checksum. The last line is never sent as data, and lines.length - 1 goes in the ofs of the
     * start and MD5 packets.
     */
    private SendStatus sendHexRecords(String[] lines)
    {
        int lastProgress = -1;
        final int batch_size = 5; //lines at once
        int batch_num = 0;
        // 4 header bytes + 5 × 16 data bytes + 1 checksum = 85, which ends just before the CRC
        // slot at data[85].
        List<Byte> batch_data = new ArrayList<Byte>(batch_size * 16 + 5); //address (4) + data + checksum
        boolean batchSent = false;
        _currentBatchLine = 0;

        // Init/reset updater parameters
        _startAckReceived = false;
        _isFinished = false;
        _isFinishSuccessfully = false;
        _isFlashingYetReceived = false;
        _nextLineIndex = 0;
        _prevRequestedLineIndex = 0;
        _watchdogCounter = 0;
        _dynamic_delay_ms = DEFAULT_DELAY_MS;

        try {
            // A new digest for each attempt keeps bytes from a restarted attempt out of the hash.
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        // Sending "start flashing" packet until receive reply OTA_START_REPLY with timeout
        int startFlashingRetries = 5;
        while (startFlashingRetries > 0) {
            // Start packet: no payload, ofs is the number of lines to send, count is 0.
            sendFirmwarePacket(new ArrayList<Byte>(), lines.length-1, 0);
            float ackTimeout = 1.0f; // sec
            // Polls every 10 ms for about one second (1.0 minus 0.01 per poll).
            while(!_startAckReceived && ackTimeout > 0) {
                ackTimeout -= 1e-2f;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (_startAckReceived && ackTimeout > 0) {
                _startAckReceived = false;
                break;
            }
            startFlashingRetries--;
            if (startFlashingRetries == 0) {
                logger.info("Can't start STM mav OTA");
                for (StmMavUpdaterListener listener : listeners) {
                    listener.stmUpdateNotRespond();
                }
                return SendStatus.FAILED;
            }
            logger.info("Retry to start STM mav OTA");
            // Between retries a stop request ends the attempt.
            if(!_isRunning) return SendStatus.STOPPED;
        }

        for (StmMavUpdaterListener listener : listeners) {
            listener.stmUpdateStarted();
        }

        ArrayList<Byte> md5 = null;
        // Start line of the last hashed packet; a packet that resends earlier lines after a rewind
        // goes out again but is not hashed again.
        int _md5LastLine = -1;
        long md5BytesCounter = 0;
        int initFinishedRetries = 50;
        // Set after a packet goes out, so the next step first pauses for _dynamic_delay_ms.
        boolean needLoopDelay = false;
        while(_isRunning)
        {
            if(needLoopDelay)
            {
                needLoopDelay = false;
                try {
                    Thread.sleep((int)_dynamic_delay_ms);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if(_watchdogCounter >= REPLY_REQUESTS_WATCHDOG_LIMIT) return SendStatus.NEED_RESTART;

            synchronized(_nextLineLock) {
                // For example, 101 lines send indices 0..99.
                if (_nextLineIndex < lines.length - 1) {
                    String line = lines[_nextLineIndex];
                    byte[] lineData = Utils.hexStringToByteArray(line.substring(1, line.length()));
                    int dataSize = lineData[0];
                    // Only 16-byte records are merged; a record of any other length goes out as
                    // its own packet.
                    if (dataSize != 16) {
                        logger.info(String.format("Not batchable data size (not 16 bytes): %d ", dataSize));
                        // A pending batch is flushed first and followed by a pause, so records
                        // keep their order.
                        if (batch_num != 0) {
                            batch_data.set(0, (byte) (batch_num * 16 - 1)); //set data size
                            batch_data.add(lineData[lineData.length - 1]); //set checksum
                            int batch_line = _currentBatchLine;
                            _currentBatchLine += batch_num;
                            sendFirmwarePacket(batch_data, batch_line, batch_num);
                            if(batch_line > _md5LastLine)
                            {
                                md5BytesCounter += updateFirmwareMD5(batch_data);
                                _md5LastLine = batch_line;
                            }
                            batch_num = 0;
                            try {
                                Thread.sleep((int) _dynamic_delay_ms);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        //send current line as it is
                        batch_data.clear();
                        for (byte b : lineData) batch_data.add(b);
                        // Lowers the stored length by one to match the size-minus-one rule of
                        // batches; e.g. a 4-byte record goes out with size byte 3.
                        batch_data.set(0, (byte) (batch_data.get(0) - 1));
                        batchSent = true;
                    }
                    else {
                        byte addrMSB = lineData[1];
                        byte addrLSB = lineData[2];
                        // Only a batch's first line gives the address and type; later lines append
                        // just their 16 data bytes right after it.
                        if (batch_num == 0) {
                            batch_data.clear();
                            batch_data.add((byte) 0); //data size, set before sending
                            batch_data.add(addrMSB);
                            batch_data.add(addrLSB);
                            batch_data.add(lineData[3]);
                        }

                        for (int j = 0; j < dataSize; j++)
                            batch_data.add(lineData[4 + j]);

                        batch_num++;
                        if (batch_num == batch_size) batchSent = true;
                    }
                    if (batchSent) {
                        if (batch_num > 0) {
                            // For example, five lines give size byte 5 × 16 − 1 = 79, and the last
                            // line's checksum is appended.
                            batch_data.set(0,(byte) (batch_num * 16 - 1)); //set data size
                            batch_data.add(lineData[lineData.length - 1]); //set checksum
                        }
                        int batch_line = _currentBatchLine;
                        // A single unbatched line still moves the index on by 1.
                        _currentBatchLine += Math.max(batch_num, 1);
                        //sending batched data
                        sendFirmwarePacket(batch_data, batch_line, Math.max(batch_num, 1));
                        if(batch_line > _md5LastLine)
                        {
                            md5BytesCounter += updateFirmwareMD5(batch_data);
                            _md5LastLine = batch_line;
                        }
                        batch_num = 0;

                        // Recomputed only when a packet goes out; e.g. with 101 lines, after index
                        // 49 it is 100 × 50 / 100 = 50.
                        int progress = (int) (100f * ((float)(_nextLineIndex + 1) / ((float)lines.length-1)));
                        if (progress != lastProgress) 
                        {
                            logger.info(String.format("Progress: %d, line: %d, delay ms: %f", progress, _nextLineIndex, _dynamic_delay_ms));
                            for (StmMavUpdaterListener listener : listeners) {
                                listener.stmUpdateProgress(progress / 100.f);
                            }
                            progressProp.setValue(progress / 100.0f);
                        }
                        lastProgress = progress;
                    }
                    // Advances even while a batch is still filling; replies may set it back
                    // between steps.
                    _nextLineIndex++;

                    if(_dynamic_delay_ms > MIN_DELAY_MS)
                        _dynamic_delay_ms *= 0.999f;
                    
                    if(batchSent)
                    {
                        batchSent = false;
                        needLoopDelay = true;
                    }
                }
                else // end of lines, send MD5
                {
                    // The digest is taken once, and the same 32 bytes are resent on each pass.
                    if(md5 == null)
                    {
                        md5 = new ArrayList<Byte>(32);
                        byte[] md5Bytes = md.digest();
                        String md5Str = Utils.toHexString(md5Bytes);
                        logger.info(String.format("STM firmware content MD5: %s, bytes count: %d", md5Str, md5BytesCounter));
                        // The first 32 characters of the digest's hex text are sent as bytes of
                        // the platform's default charset.
                        for(int i = 0; i < 32; i++)
                            md5.add(md5Str.getBytes()[i]);
                    }
                    sendFirmwarePacket(md5, lines.length-1, 1);

                    // Waiting for finish request reply
                    float ackTimeout = 0.1f; // sec
                    // Waits about 0.1 s (ten 10 ms polls) for a finish reply or a flashing-yet
                    // reply.
                    while (!_isFlashingYetReceived && !_isFinished && ackTimeout > 0) {
                        ackTimeout -= 1e-2f;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A finish reply ends the loop whatever its result; listeners already have the
                    // real outcome, and the method then returns COMPLETED if still running.
                    if (_isFinished && ackTimeout > 0) { // received finish packet
                        for (StmMavUpdaterListener listener : listeners) {
                            listener.stmUpdateFinished(_isFinishSuccessfully ? FlashingResultStatus.COMPLETED : FlashingResultStatus.FAILED);
                        }
                        break;
                    }
                    else if (_isFlashingYetReceived && ackTimeout > 0) { // received "flashing yet" packet
                        // Waits and asks again with the MD5 packet until the finish reply comes.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        _isFlashingYetReceived = false;
                    }
                    else {
                        // With no reply, counts down and resets the pause to 20 ms before the next
                        // MD5 request.
                        initFinishedRetries--;
                        if (initFinishedRetries == 0) {
                            logger.info("Can't get STM mav OTA result! Needed to repeat flashing");
                            for (StmMavUpdaterListener listener : listeners) {
                                listener.stmUpdateFinished(FlashingResultStatus.DISCONNECTED);
                            }
                            break;
                        }
                        logger.info("Retry to request STM mav OTA result");
                        _dynamic_delay_ms = DEFAULT_DELAY_MS;
                        needLoopDelay = true;
                    }
                }
            }
        }

        // A cleared _isRunning means stop() was called, whatever happened before.
        if(_isRunning)
            return SendStatus.COMPLETED;
        return SendStatus.STOPPED;
    }
}
