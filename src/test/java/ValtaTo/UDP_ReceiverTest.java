package ValtaTo;

import java.net.DatagramSocket;

import org.junit.jupiter.api.Test;

// The jig host's watchdog reopens the serial link, and so closes the relay's UDP receiver, possibly
// before the receiver's thread has bound its port.
class UDP_ReceiverTest {

    @Test
    void aReceiverClosedBeforeItsThreadHasBoundLeavesThePortFree() throws Exception {
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        UDP_Receiver receiver = new UDP_Receiver(port, packet -> { });
        // the close comes first, as it does when it wins the race with the thread's start
        receiver.closeConnection();
        receiver.startConnection();
        Thread.sleep(300);
        // a socket without SO_REUSEADDR can't bind a port another socket holds
        new DatagramSocket(port).close();
    }
}
