package ValtaTo;

import static org.junit.jupiter.api.Assertions.*;

import com.MAVLink.common.msg_param_map_rc;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

// The jig host's watchdog reopens the serial link, and so closes the relay's UDP receiver, possibly
// before the receiver's thread has bound its port, or while it hands a packet on. The ground
// station's links stop on exit, and learn their peers while they send.
class UDP_ReceiverTest {

    private static int freePort() throws Exception {
        try (DatagramSocket free = new DatagramSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    void aReceiverClosedBeforeItsThreadHasBoundLeavesThePortFree() throws Exception {
        int port = freePort();
        UDP_Receiver receiver = new UDP_Receiver(port, packet -> { });
        // the close comes first, as it does when it wins the race with the thread's start
        receiver.closeConnection();
        receiver.startConnection();
        Thread.sleep(300);
        // a socket without SO_REUSEADDR can't bind a port another socket holds
        new DatagramSocket(port).close();
    }

    @Test
    void aReceiverClosedWhileItHandsOnAPacketHandsItOnOnce() throws Exception {
        int port = freePort();
        AtomicInteger handedOn = new AtomicInteger();
        UDP_Receiver[] receiver = {null};
        receiver[0] = new UDP_Receiver(port, packet -> {
            handedOn.incrementAndGet();
            try {
                receiver[0].closeConnection();
            } catch (Exception e) {
                fail(e);
            }
        });
        receiver[0].startConnection();
        Thread.sleep(300);
        try (DatagramSocket sender = new DatagramSocket()) {
            sender.send(new DatagramPacket(new byte[] {1, 2, 3}, 3, InetAddress.getLoopbackAddress(), port));
        }
        Thread.sleep(300);
        assertEquals(1, handedOn.get());
    }

    @Test
    void aPausedTransmitterStops() throws Exception {
        UDP_Transmitter transmitter = new UDP_Transmitter(freePort());
        transmitter.startConnection();
        transmitter.pause();
        Thread.sleep(100);
        Thread stopping = new Thread(transmitter::stopThread);
        stopping.setDaemon(true);
        stopping.start();
        stopping.join(2000);
        assertFalse(stopping.isAlive(), "stopThread still waits for the paused thread");
    }

    @Test
    void peersLearnedWhileSendingBreakNoSend() throws Exception {
        PacketsCommutator.initialize();
        ConnectionsManager links = ConnectionsManager.getInstance();
        int known = links.getConnectionsIP().size();
        Thread peers = new Thread(() -> {
            for (int i = 2; i < 32; i++) {
                try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0." + i, 0))) {
                    peer.send(new DatagramPacket(new byte[] {0}, 1, InetAddress.getLoopbackAddress(), 14550));
                } catch (Exception e) {
                    fail(e);
                }
            }
        });
        peers.start();
        try {
            for (int i = 0; i < 20000 && links.getConnectionsIP().size() < known + 30; i++) {
                links.sendMavlinkPacket(new msg_param_map_rc().pack(), 0);
            }
        } catch (ConcurrentModificationException e) {
            fail("a send failed while a peer was added", e);
        } finally {
            peers.join();
            for (int i = 0; i < 100 && links.getConnectionsIP().size() < known + 30; i++) Thread.sleep(20);
            // the other tests' peer is 127.0.0.1 alone: the links answer each peer on port 14555,
            // which a receiver bound to all addresses gets from any 127.x address
            Field list = ConnectionsManager.class.getDeclaredField("udpConnections");
            list.setAccessible(true);
            ((List<?>) list.get(links)).removeIf(c -> !((ConnectionsManager.UDP_Connection) c).address.getHostAddress().equals("127.0.0.1"));
        }
    }
}
