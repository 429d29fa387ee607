/*
 * A receiver thread parses each datagram byte by byte and passes each finished packet to onPacket,
 * which queues it for next and updates the land and firmware state. A second thread sends
 * heartbeats until the socket is closed. The constructor waits up to 5 s (100 × 50 ms) for
 * ConnectionsManager to list 127.0.0.1. The firmware fields change only inside the synchronized
 * onPacket, and close ends both loops by closing the socket.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;
import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_heartbeat;
import com.MAVLink.common.msg_log_data;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Nanopix end of the ground station's UDP link for tests, on 127.0.0.1:14555 where
 * ConnectionsManager answers: a heartbeat with flightState every 200 ms, lands on the land command,
 * and takes firmware as FirmwareDataSender sends it (compid 3), answering the start packet and the
 * last packet of each 30-packet frame with the bitmap of packets received.
 */
class FakeNanopixLink implements AutoCloseable {
    /**
     * Binding fails while another instance still holds port 14555, so each one must be closed.
     */
    final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 14555));
    final BlockingQueue<MAVLinkPacket> received = new LinkedBlockingQueue<>();
    volatile int flightState = 0;
    volatile boolean landCommandReceived = false;

    volatile byte[] startMd5;
    volatile int startSize = -1, startSystemId = -1;
    final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private final byte[][] frames = new byte[30][30 * 90];
    /**
     * These start at 0, which reads as received, until the first start packet fills them with -1.
     */
    private final int[][] counts = new int[30][30];   // -1: not received
    private final Thread receiver;

    FakeNanopixLink() throws Exception {
        PacketsCommutator.initialize();
        ConnectionsManager.getInstance();
        // The Parser keeps partial packet state across datagrams; receive throws once the socket
        // is closed, which ends this loop.
        receiver = daemon(() -> {
            Parser parser = new Parser();
            byte[] buf = new byte[2048];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            while (true) {
                socket.receive(dp);
                for (int i = 0; i < dp.getLength(); i++) {
                    MAVLinkPacket p = parser.mavlink_parse_char(buf[i] & 0xFF);
                    if (p != null) onPacket(p);
                }
            }
        });
        daemon(() -> {
            while (!socket.isClosed()) {
                msg_heartbeat hb = new msg_heartbeat();
                // system_status carries flightState to the ground station.
                hb.system_status = (short) flightState;
                send(hb.pack());
                Thread.sleep(200);
            }
        });
        // the program knows this peer once a heartbeat got through
        for (int i = 0; i < 100 && !ConnectionsManager.getInstance().getConnectionsIP().contains("127.0.0.1"); i++) Thread.sleep(50);
    }

    interface Loop { void run() throws Exception; }

    /**
     * Any exception ends the loop silently; daemon threads don't keep the JVM alive.
     */
    private static Thread daemon(Loop loop) {
        Thread t = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    void send(MAVLinkPacket packet) {
        // Every packet goes out with sysid 2, to port 14550 on loopback.
        packet.sysid = 2;
        byte[] bytes = packet.encodePacket();
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 14550));
        } catch (Exception e) {
            // closed
        }
    }

    /**
     * Packets of other ids are taken off the queue and dropped. Math.max keeps the wait at least 1
     * ms, so once the deadline has passed, the last poll returns null.
     */
    MAVLinkPacket next(int msgid, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        MAVLinkPacket p;
        while ((p = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (p.msgid == msgid) return p;
        }
        return null;
    }

    private synchronized void onPacket(MAVLinkPacket p) {
        received.add(p);
        if (p.msgid == msg_command_int.MAVLINK_MSG_ID_COMMAND_INT) {
            msg_command_int cmd = new msg_command_int();
            cmd.unpack(p.payload);
            // 21 is MAV_CMD_NAV_LAND in the MAVLink common set.
            if (cmd.command == 21) {
                landCommandReceived = true;
                flightState = 0;
            }
        }
        // Only LOG_DATA from compid 3 carries firmware; ofs is the frame, id the packet in it,
        // count its bytes.
        if (p.msgid != msg_log_data.MAVLINK_MSG_ID_LOG_DATA || p.compid != 3) return;
        msg_log_data msg = new msg_log_data();
        msg.unpack(p.payload);
        int f = (int) msg.ofs;
        byte[] bytes = new byte[90];
        for (int i = 0; i < 90; i++) bytes[i] = (byte) msg.data[i];
        if (f == 0 && msg.id == 0 && msg.count == 0) {
            // start packet (MD5, size, frame size, frames, system id), repeated until answered, so
            // only a new or finished firmware starts over
            byte[] md5 = Arrays.copyOf(bytes, 16);
            // The same MD5 arriving again mid-transfer keeps the collected data, yet is still
            // answered with frame 0's bitmap below.
            if (!Arrays.equals(md5, startMd5) || firmware.size() == startSize) {
                startMd5 = md5;
                // Bytes 16 to 18 are read as a little-endian 24-bit size, e.g. 0x00, 0x10, 0x00
                // gives 4096.
                startSize = (bytes[16] & 0xFF) | (bytes[17] & 0xFF) << 8 | (bytes[18] & 0xFF) << 16;
                startSystemId = bytes[28];
                firmware.reset();
                for (int[] c : counts) Arrays.fill(c, -1);
            }
        } else {
            // Read before the packet is stored: if packet 29 came before, the frame was already
            // written, so a resent packet 29 doesn't append it twice.
            boolean complete = counts[f][29] >= 0;
            System.arraycopy(bytes, 0, frames[f], msg.id * 90, msg.count);
            counts[f][msg.id] = msg.count;
            if (msg.id != 29) return;
            // Packets are written in order; a missing one (-1) writes 0 bytes because of Math.max.
            for (int i = 0; i < 30 && !complete; i++) firmware.write(frames[f], i * 90, Math.max(0, counts[f][i]));
        }
        msg_log_data answer = new msg_log_data();
        answer.ofs = f;
        // id drops by one for each received packet, and bit i%8 of data[i/8] marks packet i; with
        // 28 received, id ends at 2.
        answer.id = 30;   // packets missing
        for (int i = 0; i < 30; i++) {
            if (counts[f][i] >= 0) {
                answer.data[i / 8] |= 1 << (i % 8);
                answer.id--;
            }
        }
        send(answer.pack());
    }

    @Override
    public void close() {
        socket.close();
        // the port is let go only once the receive blocked on it has ended
        try {
            // Waits at most 1 s, so close returns even if the receiver hasn't ended.
            receiver.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
