// Stand-in for the Nanopix device's firmware receiver (part of NanopixDevice), for runs without
// hardware: takes firmware as ValtaTo.FirmwareDataSender sends it in LOG_DATA packets (start packet,
// frames of 90-byte packets ending in the frame's MD5) and answers each frame with the received
// packets bitmap and a status, checking every frame's MD5 and, after the last one, the firmware's.
package standins;

import com.MAVLink.common.msg_log_data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;

class FirmwareReceiver {
    static final int PACKET_LEN = 90, MD5_LEN = 16;
    static final int OK = 0x0, BAD_FRAME_SIZE = 0x1, BAD_FRAME_MD5 = 0x2, BAD_FW_SIZE = 0x80,
            BAD_SYSTEM_ID = 0x81, PACKET_OUT_OF_FRAME = 0x82, BAD_FRAME_ID = 0x83, RESULT_MD5_FAILED = 0x84,
            NEED_RESTART = 0x85;

    interface Listener {
        void firmwareStarted(int systemId, int size);
        void firmwareReceived(int systemId, int size, String md5, boolean ok);
    }

    private final long flashSize;
    private final Listener listener;

    private boolean active;
    private int systemId, fwSize, frameSize, frameCount, packetsInFrame;
    private byte[] fwMd5;
    private byte[][] payloads;          // checked frames, without their MD5
    private int result = -1;            // status of the last frame once the whole firmware was checked

    private int bufFrame = -1;
    private byte[] buf;
    private boolean[] got;
    private int[] fill;

    FirmwareReceiver(long flashSize, Listener listener) {
        this.flashSize = flashSize;
        this.listener = listener;
    }

    /** Returns the answer to one LOG_DATA packet of the sender, or null when none is due. */
    msg_log_data receive(msg_log_data m) {
        byte[] d = new byte[PACKET_LEN];
        for (int i = 0; i < PACKET_LEN; i++) d[i] = (byte) m.data[i];
        int frame = (int) m.ofs, packet = m.id;

        // start packet: frame 0, packet 0, no data length
        if (frame == 0 && packet == 0 && m.count == 0) return start(d);

        if (!active) return answer(frame, 0, NEED_RESTART, null);
        if (frame >= frameCount) return answer(frame, 0, BAD_FRAME_ID, null);
        if (packet >= packetsInFrame) return answer(frame, 0, PACKET_OUT_OF_FRAME, null);
        boolean last = packet == packetsInFrame - 1;

        if (payloads[frame] != null) {
            // already checked: a repeated last packet gets the same answer again
            return last ? answer(frame, 0, frame == frameCount - 1 ? result : OK, full()) : null;
        }
        if (frame != bufFrame) {
            bufFrame = frame;
            buf = new byte[frameSize];
            got = new boolean[packetsInFrame];
            fill = new int[packetsInFrame];
        }
        System.arraycopy(d, 0, buf, packet * PACKET_LEN, PACKET_LEN);
        got[packet] = true;
        fill[packet] = m.count;
        if (!last) return null;

        int missing = 0;
        byte[] bitmap = new byte[PACKET_LEN];
        for (int i = 0; i < packetsInFrame; i++) {
            if (got[i]) bitmap[i / 8] |= 1 << (i % 8);
            else missing++;
        }
        if (missing > 0) return answer(frame, missing, OK, bitmap);

        int len = 0;
        for (int f : fill) len += f;
        byte[] md5 = len <= frameSize - MD5_LEN ? md5(Arrays.copyOf(buf, len)) : null;
        if (md5 == null || !Arrays.equals(md5, Arrays.copyOfRange(buf, frameSize - MD5_LEN, frameSize))) {
            // the whole frame is asked for again
            Arrays.fill(got, false);
            return answer(frame, packetsInFrame, BAD_FRAME_MD5, new byte[PACKET_LEN]);
        }
        payloads[frame] = Arrays.copyOf(buf, len);
        bufFrame = -1;
        if (frame < frameCount - 1) return answer(frame, 0, OK, full());

        MessageDigest all = digest();
        int size = 0;
        for (byte[] p : payloads) {
            if (p == null) continue;
            all.update(p);
            size += p.length;
        }
        byte[] whole = all.digest();
        boolean ok = size == fwSize && Arrays.equals(whole, fwMd5);
        result = ok ? OK : RESULT_MD5_FAILED;
        listener.firmwareReceived(systemId, size, hex(whole), ok);
        return answer(frame, 0, result, full());
    }

    private msg_log_data start(byte[] d) {
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        byte[] md5 = Arrays.copyOf(d, MD5_LEN);
        int size = b.getInt(MD5_LEN), fSize = b.getInt(MD5_LEN + 4), fCount = b.getInt(MD5_LEN + 8);
        int sysId = d[MD5_LEN + 12] & 0xFF;

        if (fSize <= MD5_LEN || fSize % PACKET_LEN != 0 || fSize / PACKET_LEN > PACKET_LEN * 8)
            return answer(0, 0, BAD_FRAME_SIZE, null);
        if (sysId != NanopixDevice.ESP_SYSID && sysId != NanopixDevice.STM_SYSID)
            return answer(0, 0, BAD_SYSTEM_ID, null);
        if (size <= 0 || size > flashSize || fCount <= 0 || (long) fCount * (fSize - MD5_LEN) < size)
            return answer(0, 0, BAD_FW_SIZE, null);

        // the sender repeats its start packet until answered: only a new one is reported
        boolean same = active && sysId == systemId && size == fwSize && Arrays.equals(md5, fwMd5);
        active = true;
        systemId = sysId;
        fwSize = size;
        frameSize = fSize;
        frameCount = fCount;
        packetsInFrame = fSize / PACKET_LEN;
        fwMd5 = md5;
        payloads = new byte[fCount][];
        result = -1;
        bufFrame = -1;
        if (!same) listener.firmwareStarted(sysId, size);
        return answer(0, packetsInFrame, OK, null);
    }

    private byte[] full() {
        byte[] bitmap = new byte[PACKET_LEN];
        for (int i = 0; i < packetsInFrame; i++) bitmap[i / 8] |= 1 << (i % 8);
        return bitmap;
    }

    /** ofs = frame, id = packets still missing, count = status, data = bitmap of packets received. */
    private static msg_log_data answer(int frame, int missing, int status, byte[] bitmap) {
        msg_log_data a = new msg_log_data();
        a.ofs = frame;
        a.id = missing;
        a.count = (short) status;
        if (bitmap != null)
            for (int i = 0; i < PACKET_LEN; i++) a.data[i] = (short) (bitmap[i] & 0xFF);
        return a;
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(byte[] data) {
        return digest().digest(data);
    }

    static String hex(byte[] a) {
        StringBuilder s = new StringBuilder();
        for (byte x : a) s.append(String.format("%02x", x));
        return s.toString();
    }
}
