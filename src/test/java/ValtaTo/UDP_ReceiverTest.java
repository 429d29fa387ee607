package ValtaTo;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

// The jig host's watchdog reopens the serial link, and so closes the relay's UDP receiver, possibly
// before the receiver's thread has bound its port, or while it hands a packet on.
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
}
