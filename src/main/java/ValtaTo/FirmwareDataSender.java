/*
 * Packs firmware bytes into fixed-size frames, each ending with a 16-byte MD5 of its own payload,
 * and streams them as MAVLink LOG_DATA messages from a background thread. Callers add data with
 * addDataPacket and then call start, which seals every frame and launches SendingRoutine. The
 * routine handshakes with a start packet describing the whole image, then sends each frame packet
 * by packet, re-sending the packets that the receiver's reply bit mask reports as missing.
 * onReceiveMavPacket runs on the receiving thread and decodes replies into shared flags, the mask
 * and an error code under _responseLock, and the routine reads them under that same lock. Restart
 * requests repeat the handshake up to a limit, and the final status goes to listeners before the
 * instance unsubscribes.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_log_data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.OperationsException;

/**
 * One instance serves one update of one system id: _isStarted is never cleared, so a second start
 * throws and later addDataPacket calls are rejected.
 */
public class FirmwareDataSender implements PacketsSubscriber {

    /**
     * Set only after the routine thread is launched; it gates addDataPacket, start and reply
     * handling.
     */
    private volatile boolean _isStarted = false;

    /**
     * Payload bytes carried by one LOG_DATA packet; frame sizes must be multiples of it, so a
     * 900-byte frame is 10 packets.
     */
    private final int PACKET_DATA_LEN = 90;
    /**
     * The last 16 bytes of every frame hold that frame's MD5, so a 900-byte frame carries at most
     * 884 payload bytes.
     */
    private final int MD5_HASH_BYTES_LEN = 16;
    /**
     * The routine fails once the re-send counter exceeds this, that is on the 51st incomplete
     * reply for the same frame.
     */
    private final int MAX_FRAME_RESEND_COUNT = 50;
    /**
     * Seconds allowed for a reply after a frame's last packet is first sent in a pass.
     */
    private final int FRAME_RESPONSE_TIMEOUT_SEC = 5;
    /**
     * Seconds the handshake keeps re-sending the start packet before giving up.
     */
    private final int START_RESPONSE_TIMEOUT_SEC = 6;
    /**
     * Restart requests are counted against this; the fifth one ends the routine with NEED_RESTART.
     */
    private final int MAX_RESTART_COUNT = 5;

    /**
     * Fixed buffer of payload followed by an MD5 trailer: filled with appendBytes, sealed once
     * with finalizeFrame, then read in 90-byte slices.
     */
    private class FrameData {
        public byte[] data;
        /**
         * Payload bytes written so far, not counting the trailer.
         */
        public int length = 0;
        /**
         * Keeps the trailer out of freeSpaceBytes so payload can never overwrite it.
         */
        private int reservedBytes = MD5_HASH_BYTES_LEN;
        private boolean _finalized = false;
        /**
         * Hashes only this frame's payload, unlike the whole-image digest in the outer class.
         */
        private MessageDigest _frameMD5Builder;
        private int _packetsCount;

        /**
         * For example, size 180 gives 2 packets; if MD5 is unavailable the stack trace is printed
         * and the digest stays unset.
         */
        FrameData(int size) {
            if (size % PACKET_DATA_LEN != 0){
                throw new IllegalArgumentException("Frame size must be multiple by packet size");
            }
            data = new byte[size];
            _packetsCount = size / PACKET_DATA_LEN;
            try {
                _frameMD5Builder = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        /**
         * For example, a 180-byte frame with 100 bytes written has 180 - (100 + 16) = 64 bytes
         * free.
         */
        public int freeSpaceBytes(){
            return data.length - (length + reservedBytes);
        }

        /**
         * All or nothing: copies addLength bytes from offset only if they fit and the frame is not
         * sealed, and otherwise throws with length unchanged.
         */
        public void appendBytes(byte[] addData, int offset, int addLength) throws Exception {
            if(!_finalized) {
                if (freeSpaceBytes() >= addLength) {
                    System.arraycopy(addData, offset, data, length, addLength);
                    length += addLength;
                }
                else {
                    throw new Exception("impossible to append bytes, not enougth free space in frame");
                }
            }
            else {
                throw new Exception("impossible to append bytes, packet already finalised");
            }
        }

        /**
         * Hashes bytes 0..length and writes the digest into the last 16 bytes; the gap between
         * payload and trailer stays zero. A second call does nothing.
         */
        public void finalizeFrame(){
            if(!_finalized){
                _frameMD5Builder.update(data, 0, length);
                byte[] md5Bytes  = _frameMD5Builder.digest();
                System.arraycopy(md5Bytes, 0, data, data.length - MD5_HASH_BYTES_LEN, MD5_HASH_BYTES_LEN);

                _finalized = true;
            }
        }

        /**
         * Returns packet packetIndex with fillLength set to the payload bytes it holds. For
         * example, in a 180-byte frame with length 100, packet 0 has fillLength 90 and packet 1
         * has fillLength 10, and packet 1 also carries the trailer. Packets lying wholly past the
         * payload come back zeroed, except the last, which is always copied because it holds the
         * trailer, even when its fillLength is 0.
         */
        public PacketData getPacketData(int packetIndex){
            if(packetIndex < 0 || packetIndex >= _packetsCount) {
                throw new IllegalArgumentException(String.format("packet index must be in range [0, %d]", _packetsCount - 1));
            }

            PacketData pack = new PacketData();

            int availableCount = Math.max(0, length - packetIndex * PACKET_DATA_LEN);

            if (availableCount > 0 || packetIndex == _packetsCount - 1) {
                System.arraycopy(data, packetIndex * PACKET_DATA_LEN, pack.data, 0, PACKET_DATA_LEN);
                pack.fillLength = Math.min(PACKET_DATA_LEN, availableCount);
            }

            return pack;
        }
    }

    /**
     * A zeroed 90-byte buffer; fillLength stays 0 when the frame has no payload at that index.
     */
    private class PacketData {
        public byte[] data = new byte[PACKET_DATA_LEN];
        public int fillLength = 0;
    }

    /**
     * Final statuses passed to firmwareDataSenderFinished. Some come from device status codes, and
     * the rest (timeouts, resend limit, NEED_RESTART, CANCELLED) are set by the routine itself.
     */
    public enum ErrorCodes{
        NO_ERROR,
        INVALID_FRAME_SIZE,
        INVALID_FW_SIZE,
        UNSUPPORTED_SYSTEM_ID,
        FRAME_PACKET_OUT_OF_BUFFER,
        INVALID_FRAME_ID,
        RESULT_MD5_FAILED,
        NEED_RESTART,
        CUSTOM_FATAL_CODE,
        FRAME_RESEND_LIMIT_EXCEEDED,
        FRAME_RESPONSE_TIMEOUT,
        START_RESPONSE_TIMEOUT,
        CANCELLED
    }

    private int _frameSizeBytes;
    /**
     * Total bytes accepted by addDataPacket; sent in the start packet.
     */
    private int _firmwareSizeBytes = 0;
    /**
     * Whole-image digest, computed on the first start packet and reused after that.
     */
    private byte[] _firmwareMD5Bytes = null;
    private int _updateForSystemId;
    /**
     * In solid mode each addDataPacket call stays within one frame, and a call that does not fit
     * the current frame opens a new one.
     */
    private boolean _isSolidPacketsMode;

    /**
     * Running MD5 over every added packet, in call order.
     */
    private MessageDigest _md5Builder;
    private List<FrameData> _frameList = new ArrayList<>();
    /**
     * Guards the reply state that the routine thread and the receive callback share.
     */
    private final Object _responseLock = new Object();

    private List<FirmwareDataSenderListener> _listeners = new ArrayList<>();

    public interface FirmwareDataSenderListener{
        public void firmwareDataSenderProgress(int systemId, float progress);
        public void firmwareDataSenderFinished(int systemId,  ErrorCodes errorCode);
    }

    /**
     * Duplicate registrations are ignored.
     */
    public void addListener(FirmwareDataSenderListener listener){
        if(!_listeners.contains(listener))
            _listeners.add(listener);
    }

    private Logger _logger = Logger.getLogger("CoreLogger");

    /**
     * Rejects frame sizes that are not multiples of 90, subscribes for replies right away, and
     * builds a mask with one bit per packet in a frame.
     */
    public FirmwareDataSender(int frameSizeBytes, int updateForSystemId, boolean solidPacketMode){
        if(frameSizeBytes % PACKET_DATA_LEN != 0){
            throw new IllegalArgumentException(
                    String.format("Frame size (now is %d) must be multiple by packet size (%d)", frameSizeBytes, PACKET_DATA_LEN));
        }
        _frameSizeBytes = frameSizeBytes;
        _updateForSystemId = updateForSystemId;
        _isSolidPacketsMode = solidPacketMode;

        PacketsCommutator.addSubscriber(this, msg_log_data.MAVLINK_MSG_ID_LOG_DATA);
        try {
            _md5Builder = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        _logger.log(Level.INFO, String.format("FirmwareDataSender created, sys id: %d, frame size: %d, is solid mode: %s", updateForSystemId, frameSizeBytes, String.valueOf(solidPacketMode)));

        _packetsInFrame = frameSizeBytes / PACKET_DATA_LEN;
        _framePacketsMask = new FrameBitMask(_packetsInFrame);
    }

    /**
     * Allowed only before start. In split mode, with a 180-byte frame (164 usable) already holding
     * 100 bytes, adding 100 bytes puts 64 into that frame and the remaining 36 at offset 64 of the
     * data into a new frame.
     */
    public void addDataPacket(byte[] data) throws Exception {

        // In solid mode a single call has to fit within one frame.
        if(_isSolidPacketsMode && data.length > _frameSizeBytes) {
            throw  new Exception(String.format("Impossible to pack %d bytes into %d bytes frame in strict packet mode", data.length, _frameSizeBytes));
        }

        if(!_isStarted) {

            // The first call creates the first frame.
            if (_frameList.size() == 0)
                _frameList.add(new FrameData(_frameSizeBytes));

            int frameIndex = _frameList.size() - 1;

            if(_frameList.get(frameIndex).freeSpaceBytes() >=  data.length) {
                _frameList.get(frameIndex).appendBytes(data, 0, data.length);
            }

            else {

                FrameData fd;

                if (_isSolidPacketsMode) {
                    fd = new FrameData(_frameSizeBytes);
                    fd.appendBytes(data, 0, data.length);
                    _frameList.add(fd);
                }
                else {

                    int remainingBytes = data.length;
                    // Each pass fills the last frame, or opens a new one once it is full; the
                    // source offset is data.length - remainingBytes.
                    while(remainingBytes > 0) {

                        frameIndex = _frameList.size() - 1;
                        if(_frameList.get(frameIndex).freeSpaceBytes() == 0) {
                            _frameList.add(new FrameData(_frameSizeBytes));
                            frameIndex++;
                        }
                        fd = _frameList.get(frameIndex);

                        int frameFreeBytes = fd.freeSpaceBytes();
                        int lenToAppend = Math.min(remainingBytes, frameFreeBytes);

                        fd.appendBytes(data, data.length - remainingBytes, lenToAppend);
                        remainingBytes -= lenToAppend;
                    }
                }
            }

            // The size and the whole-image hash are updated only after the bytes are placed, so
            // they cover exactly the byte sequence stored across the frames.
            _firmwareSizeBytes += data.length;

            _md5Builder.update(data, 0, data.length);

        }
        else {
            throw new Exception("Impossible to add packet if update was started");
        }
    }

    /**
     * Resets the restart state, writes every frame's MD5 trailer before any packet can be read,
     * then launches the routine. A second call throws OperationsException.
     */
    public void start() throws OperationsException {
        if(!_isStarted) {
            _restartCounter = 0;
            _needRestart = false;
            _needWaiting = false;

            for(int i=0; i < _frameList.size(); i++)
            {
                _frameList.get(i).finalizeFrame();
            }

            _isRunning = true;
            _routineThread = new Thread(new SendingRoutine());
            _routineThread.start();
            _isStarted = true;
            _logger.log(Level.INFO, String.format("FirmwareDataSender started, frames: %d", _frameList.size()));
        }
        else {
            throw new OperationsException("Sending routine already started");
        }
    }

    /**
     * The routine notices this at its loop checks and reports CANCELLED.
     */
    public void stop(){
        _isRunning = false;
    }

    /**
     * Valid only after start; before it _routineThread is null.
     */
    public void join() throws InterruptedException {
        _routineThread.join();
    }

    /**
     * True from start until stop is called or the routine ends.
     */
    public boolean isRunning(){
        return _isRunning;
    }

    /**
     * The receiver's per-packet acknowledgement bits for the current frame: packet i is bit i % 8
     * of byte i / 8, so packet 10 is byte 1, mask 0x04.
     */
    private class FrameBitMask{
        private byte[] _maskData = new byte[PACKET_DATA_LEN];
        private int _bitLength = 0;
        private long _frameIndex = 0;
        private boolean _isCompleted = false;

        private FrameBitMask(int bitLength){
            _bitLength = bitLength;
            Arrays.fill(_maskData, (byte)0);
        }

        /**
         * Clears every bit, so the next frame starts with all of its packets marked missing.
         */
        public void resetMask(){
            Arrays.fill(_maskData, (byte)0);
            _isCompleted = false;
        }
        /**
         * A frame counts as complete when the reply reports zero outstanding packets; only the low
         * byte of each of the first 90 reply values is kept.
         */
        public void update(long frameIndex, short[] data, int uncompletedCount){
            _frameIndex = frameIndex;
            _isCompleted = (uncompletedCount == 0);
            for(int i=0; i < _maskData.length; i++)
                _maskData[i] = (byte)data[i];
        }

        public boolean isCompleted(){
            return _isCompleted;
        }

        public boolean isPackCompleted(int packIndex){
            return (_maskData[packIndex / 8] & (1 << packIndex % 8)) > 0;
        }
    }

    private Thread _routineThread = null;
    /**
     * Set by the callback for a reply to the current frame and cleared by the routine once it has
     * acted on it.
     */
    private volatile boolean _responseReceived = false;
    /**
     * Set for device status 0x3 or 0x87 and cleared by any other status; while it is set the
     * routine polls instead of advancing.
     */
    private volatile boolean _needWaiting = false;
    private volatile FrameBitMask _framePacketsMask = null;
    /**
     * Read by the callback to drop replies for other frames.
     */
    private volatile int _currentFrameIndex = 0;
    private int _packetsInFrame = 0;

    /**
     * The status reported to listeners; any value other than NO_ERROR ends the sending loop.
     */
    private ErrorCodes _lastError = ErrorCodes.NO_ERROR;
    /**
     * The latest error decoded from a reply; once it is set, nothing shown resets it to NO_ERROR.
     */
    private ErrorCodes _respError = ErrorCodes.NO_ERROR;

    /**
     * Cleared by stop and at the end of the routine; the handshake and sending loops check it.
     */
    private boolean _isRunning = false;

    class SendingRoutine implements Runnable{

        /**
         * Re-sends the start packet about every 100 ms until the callback marks the handshake
         * done, then returns true only if the reply carried no error. It fails with
         * START_RESPONSE_TIMEOUT after 6 s, or returns false if stopped.
         */
        private boolean handshake(){
            _isStartResponseReceived = false;
            long ms_start = System.currentTimeMillis();

            while(_isRunning ) {
                _sendStartPacket();
                if(_isStartResponseReceived) {
                    boolean res;

                    synchronized (_responseLock) {
                        // Clears the flag so the start reply is not taken as a reply to frame 0.
                        _responseReceived = false;
                        _lastError = _respError;
                        res = _respError == ErrorCodes.NO_ERROR;
                    }

                    return res;
                }

                if(System.currentTimeMillis() - ms_start > START_RESPONSE_TIMEOUT_SEC * 1000){
                    _lastError = ErrorCodes.START_RESPONSE_TIMEOUT;
                    return false;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        /**
         * Each outer pass is one attempt, which restarts from frame 0 with a new handshake. The
         * inner loop sends a frame's packets in order, waits for the reply to its last packet, and
         * then advances, re-sends missing packets or fails.
         */
        @Override
        public void run() {
            long ms_start = System.currentTimeMillis();

            while(_restartCounter < MAX_RESTART_COUNT)
            {
                _currentFrameIndex = 0;
                _responseReceived = false;

                if(handshake()) {
                    boolean lastPacketSent = false;
                    long lastPacketSentTs = 0;
                    int packetIndex = 0;
                    int sequenceResendCounter = 0; //счетчик цельного переотправления фрейма
                    boolean packSent = false;
                    boolean reportProgress = true;  //индикатор для вывода прогресса  только после отправки нового фрейма

                    Random rand = new Random();
                    rand.setSeed(System.currentTimeMillis());

                    while (_isRunning && !_needRestart) {

                        try {

                            synchronized (_responseLock) {

                                // Decides the next step once a pass over the frame has reached its
                                // last packet.
                                if(lastPacketSent){
                                    if(_responseReceived) {
                                        if (_respError != ErrorCodes.NO_ERROR) {
                                            _lastError = _respError;
                                            break;
                                        } else {

                                            // While the device asks to wait, the mask is ignored
                                            // and packetIndex stays on the last packet, so each
                                            // loop re-sends that packet as a poll (after a 5 ms
                                            // pause) and restarts the timeout, until a reply
                                            // without a wait status arrives.
                                            if (!_needWaiting) {

                                                // A complete mask moves on to the next frame, or
                                                // after the last frame leaves the loop with
                                                // NO_ERROR, which is success.
                                                if (_framePacketsMask.isCompleted()) {
                                                    _framePacketsMask.resetMask();

                                                    if (_currentFrameIndex < _frameList.size() - 1) {
                                                        //шлем след фрейм
                                                        _currentFrameIndex++;
                                                        sequenceResendCounter = 0;
                                                        reportProgress = true;
                                                    } else {
                                                        //выходим разносылка пакетов завершена
                                                        break;
                                                    }
                                                }
                                                else {
                                                    // An incomplete mask starts another pass from packet
                                                    // 0 that sends only the packets whose bits are
                                                    // clear.
                                                    sequenceResendCounter++;
                                                }

                                                _responseReceived = false;
                                                packetIndex = 0;
                                            }

                                            lastPacketSent = false;
                                        }
                                    }
                                    else if(System.currentTimeMillis() - lastPacketSentTs > FRAME_RESPONSE_TIMEOUT_SEC * 1000){
                                        _lastError = ErrorCodes.FRAME_RESPONSE_TIMEOUT;
                                        break;
                                    }
                                }

                                //если в специальном состоянии ожидания -> ждем
                                if(_needWaiting){
                                    Thread.sleep(5);
                                }

                                //если это последний пакет фрейма - сбрасываем флаг responseReceived,
                                //чтобы дождаться ответа стм на весь фрейм
                                boolean frameLastPacket = packetIndex == _packetsInFrame - 1;

                                // Packets already acknowledged are skipped, but the last packet is
                                // always sent because the device replies to it; after resetMask
                                // every packet is sent.
                                if (!_framePacketsMask.isPackCompleted(packetIndex) || frameLastPacket) {

                                    if (frameLastPacket) {
                                        _responseReceived = false;
                                    }

                                    PacketData pack = _frameList.get(_currentFrameIndex).getPacketData(packetIndex);
                                    // fillLength goes out as the message count, so the receiver
                                    // knows how many payload bytes the packet holds.
                                    _sendMavlinkDataPacket(_currentFrameIndex, packetIndex, pack.data, (short) pack.fillLength);
                                    packSent = true;

                                    _logger.info(String.format("frame %d packet %d sent, len = %d", _currentFrameIndex, packetIndex, pack.fillLength));

                                    //ждем обсчета ответа асинхронным коллбэком
                                    if (frameLastPacket) {
                                        // Gives the reply callback up to about 20 ms before moving
                                        // on, releasing the lock so that it can take it. The loop
                                        // top then handles a reply, or waits for it until the timeout.
                                        int waitCounter = 20;

                                        while (!_responseReceived) {
                                            if (--waitCounter <= 0) break;
                                            _responseLock.wait(1);
                                        }
                                    }
                                } else {
                                    packSent = false;
                                }

                                // After the last index packetIndex stays put, and lastPacketSent
                                // arms the reply handling at the top of the loop.
                                if (packetIndex < _packetsInFrame - 1) {
                                    //шлем след пакет фрейма
                                    packetIndex++;
                                } else {
                                    //ставим флаг, что дошли до конца фрейма -> логика ожидания responseReceived  отработает в начале цикла
                                    if (!lastPacketSent) {
                                        // The timestamp is taken only when the pass first reaches
                                        // the end, so later loops in the same pass do not push the
                                        // timeout forward.
                                        lastPacketSent = true;
                                        lastPacketSentTs = System.currentTimeMillis();
                                    }
                                }

                                // Checked after each step, so an incomplete reply that pushes the
                                // counter past the limit ends the attempt.
                                if (sequenceResendCounter > MAX_FRAME_RESEND_COUNT) {
                                    _lastError = ErrorCodes.FRAME_RESEND_LIMIT_EXCEEDED;
                                    break;
                                }
                            }

                            // Listeners are called outside the lock. With 5 frames, starting frame
                            // 2 reports 2 / 4 = 0.5, and the last frame reports 1.0.
                            if(packSent && reportProgress) {
                                for (FirmwareDataSenderListener l : _listeners) {
                                    // Progress is the index of the frame being sent over the last
                                    // frame index (0 for a single frame). It is reported once per
                                    // frame, when its first packet goes out.
                                    l.firmwareDataSenderProgress(_updateForSystemId, (float) _currentFrameIndex / (float) Math.max(1, _frameList.size() - 1));
                                }
                                reportProgress = false;
                            }

                            // Any error ends the attempt here, including one copied from a reply.
                            if (Thread.currentThread().isInterrupted() || _lastError != ErrorCodes.NO_ERROR)
                                break;

                            // Paces packets about 1 ms apart and gives the callback a chance to
                            // take the lock.
                            Thread.sleep(1);

                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }

                // A restart request waits 300 ms and retries from the handshake; the counter
                // reaching 5 ends the routine with NEED_RESTART, so at most four retries run.
                if(_needRestart){
                    _needRestart = false;
                    _restartCounter += 1;

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if(_restartCounter >= MAX_RESTART_COUNT) {
                        _lastError = ErrorCodes.NEED_RESTART;
                        break;
                    }

                    continue;
                }
                // Any other end of an attempt, whether success, error, stop or failed handshake,
                // finishes the routine.
                break;
            }

            long elapsedMs = System.currentTimeMillis() - ms_start;

            // A stop overrides any other status with CANCELLED.
            if (!_isRunning) {
                _lastError = ErrorCodes.CANCELLED;
                _logger.log(Level.SEVERE, String.format("FirmwareDataSender routine interrupted, status: %s, ms: %d", _lastError.name(), elapsedMs));
            }
            else {
                _logger.log(Level.INFO, String.format("FirmwareDataSender routine finished, status: %s, ms: %d", _lastError.name(), elapsedMs));
            }

            // For each listener, the factory's updating flag for ESP_SYSTEM_ID or for the other
            // target is cleared before that listener receives the final status.
            for(FirmwareDataSenderListener l : _listeners){
                if (_updateForSystemId == FirmwareDataSenderFactory.ESP_SYSTEM_ID) {
                    FirmwareDataSenderFactory.getInstance().isEspUpdating = false;
                } else {
                    FirmwareDataSenderFactory.getInstance().isStmUpdating = false;
                }
                l.firmwareDataSenderFinished(_updateForSystemId, _lastError);
            }

            // Replies stop arriving from here on, and isRunning now reports false.
            PacketsCommutator.removeSubscriber(FirmwareDataSender.this);
            _isRunning = false;
        }
    }

    /**
     * Maps a packet onto LOG_DATA: ofs carries the frame index and id carries the packet index.
     * count defaults to the array length cut to 16 bits and is replaced by overrideDataLen when it
     * is non-null. Longer arrays are cut to 90 bytes, shorter ones are zero-padded, and each byte
     * is sent unsigned, so 0xF0 becomes 240.
     */
    private void _sendMavlinkDataPacket(int frameIndex, int packIndex, byte[] data, Short overrideDataLen) {
        byte[] dataToSent = new byte[PACKET_DATA_LEN];
        System.arraycopy(data, 0, dataToSent, 0, Math.min(data.length, PACKET_DATA_LEN));

        msg_log_data msg = new msg_log_data();
        msg.ofs = frameIndex;
        msg.id = packIndex;

        msg.count = (short) (data.length & 0x0000ffff);

        for(int i=0; i < dataToSent.length; i++) {
            msg.data[i] = (short)(dataToSent[i] & 0x00ff);
        }

        if(overrideDataLen != null) {
            msg.count = overrideDataLen;
        }

        MAVLinkPacket packet = msg.pack();
        int defaultConnectionID = 0;
        packet.compid = 0x03;
        ConnectionsManager.getInstance().sendMavlinkPacket(packet, defaultConnectionID);
    }

    /**
     * Start packet layout: bytes 0-15 hold the image MD5, 16-19 the image size, 20-23 the frame
     * size, 24-27 the frame count (each little-endian), and 28 the low byte of the system id, with
     * the rest zero. A 900-byte frame size is written as 84 03 00 00. It goes out as frame 0,
     * packet 0, with count 0.
     */
    private void _sendStartPacket(){

        // digest resets the builder, so the value is cached to keep it the same across re-sends
        // and restarts.
        if(_firmwareMD5Bytes == null)
            _firmwareMD5Bytes = _md5Builder.digest();

        // Decimal listing of the digest, for the log only.
        StringBuilder md5Bytes = new StringBuilder();
        for(int i=0; i < MD5_HASH_BYTES_LEN; i++){
            md5Bytes.append(String.valueOf((short)(_firmwareMD5Bytes[i] & 0x00ff))).append(", ");
        }

        byte[] data_to_send = new byte[PACKET_DATA_LEN];
        System.arraycopy(_firmwareMD5Bytes, 0, data_to_send, 0, MD5_HASH_BYTES_LEN);
        System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(_firmwareSizeBytes).array(), 0, data_to_send, MD5_HASH_BYTES_LEN, 4);
        System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(_frameSizeBytes).array(), 0, data_to_send, MD5_HASH_BYTES_LEN + 4, 4);
        System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(_frameList.size()).array(), 0, data_to_send, MD5_HASH_BYTES_LEN + 4 * 2, 4);
        data_to_send[MD5_HASH_BYTES_LEN + 4 * 3] =  (byte)_updateForSystemId;

        int pack_index = 0;
        int frame_id = 0;

        _sendMavlinkDataPacket(frame_id, pack_index, data_to_send, (short)0);

        _logger.log(Level.INFO, String.format("FirmwareDataSender start packet sent, MD5 bytes: %s | %s", md5Bytes, Utils.toHexString(_firmwareMD5Bytes)));
    }

    /**
     * Decodes replies: ofs is the frame index, id is the number of packets still missing, count is
     * the status code, and data holds the mask bytes. Replies that arrive before start are
     * ignored.
     */
    @Override
    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {

        if(!_isStarted){
            return;
        }

        if(packet.msgid == msg_log_data.MAVLINK_MSG_ID_LOG_DATA) {

            msg_log_data msg = new msg_log_data();
            msg.unpack(packet.payload);


            synchronized (_responseLock) {
                long frameIndex = msg.ofs;
                int repeatPacketsCount = msg.id;
                short statusCode = msg.count;

                // Replies for any frame other than the current one leave the reply flag, mask and
                // error untouched.
                if(frameIndex != _currentFrameIndex){
                    _logger.info(String.format("resp WRONG FRAME ID: %d, current: %d, repeat %d, status: %d", frameIndex, _currentFrameIndex, repeatPacketsCount, statusCode));
                    return;
                }

                _responseReceived = true;

                _logger.info(String.format("resp, frame %d, repeat %d, status: %d", frameIndex, repeatPacketsCount, statusCode));

                // Any status other than 0x3 ends a wait; 0x87 sets the wait again below.
                if(statusCode != 0x3){
                    _needWaiting = false;
                }

                // Error statuses set _respError, and 0x2 only logs. Status 0 and codes not listed
                // change nothing here apart from the reply flag and the mask.
                switch (statusCode){
                    case 0x80:
                        _logger.log(Level.SEVERE, String.format("FirmwareDataSender recv: invalid firmware size: %d", _firmwareSizeBytes));
                        _respError = ErrorCodes.INVALID_FW_SIZE;
                        break;
                    case 0x81:
                        _logger.log(Level.SEVERE, String.format("FirmwareDataSender recv: unsupported system id: %d", _updateForSystemId));
                        _respError = ErrorCodes.UNSUPPORTED_SYSTEM_ID;
                        break;
                    case 0x82: {
                        _logger.log(Level.SEVERE, String.format("FirmwareDataSender recv: frame packet out of buffer, frame id: %d", frameIndex));
                        _respError = ErrorCodes.FRAME_PACKET_OUT_OF_BUFFER;
                    }
                    break;
                    case 0x1:
                        _logger.log(Level.SEVERE, String.format("FirmwareDataSender recv: invalid frame size: %d", _frameSizeBytes));
                        _respError = ErrorCodes.INVALID_FRAME_SIZE;
                        break;
                    case 0x83:
                        _logger.log(Level.SEVERE, String.format("FirmwareDataSender recv: invalid frame id: %d", frameIndex));
                        _respError = ErrorCodes.INVALID_FRAME_ID;
                        break;
                    case 0x2:
                        _logger.log(Level.SEVERE, String.format("FirmwareDataSender recv: invalid frame MD5, frame id: %d", frameIndex));
                        break;
                    case 0x84:
                        _logger.log(Level.SEVERE, String.format("FirmwareDataSender recv: result MD5 failed"));
                        _respError = ErrorCodes.RESULT_MD5_FAILED;
                        break;
                    case 0x3:
                        _needWaiting = true;
                        break;
                    case 0x85:
                        _logger.log(Level.SEVERE, String.format("FirmwareDataSender recv: need to restart, last frame id: %d", frameIndex));
                        _needRestart = true;
                        break;
                    case 0x86:
                        _logger.log(Level.SEVERE, String.format("FirmwareDataSender recv: CUSTOM_FATAL_CODE: %d", repeatPacketsCount));
                        _respError = ErrorCodes.CUSTOM_FATAL_CODE;
                        break;
                    case 0x87:
                        _logger.log(Level.INFO, String.format("FirmwareDataSender recv: SERVICE NOT INITIALIZED YET"));
                        _needWaiting = true;
                        break;
                }

                // Once the handshake is done, every reply to the current frame replaces the mask.
                // Before that, the first reply without a wait status clears the mask and completes
                // the handshake; since the frame index is still 0, only replies for frame 0 reach
                // this point.
                if(_isStartResponseReceived) {
                    _framePacketsMask.update(frameIndex, msg.data, repeatPacketsCount);
                }
                else if(!_needWaiting){
                    _framePacketsMask.resetMask();
                    _isStartResponseReceived = true;
                }
            }
        }
    }

    /**
     * Cleared by handshake and set by the callback.
     */
    private volatile boolean _isStartResponseReceived = false;
    /**
     * Set by status 0x85; it ends the sending loop and triggers a retry.
     */
    private volatile boolean _needRestart = false;
    /**
     * Reset by start and counted by run.
     */
    private int _restartCounter = 0;
}
