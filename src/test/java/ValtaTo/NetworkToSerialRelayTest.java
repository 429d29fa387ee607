package ValtaTo;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

// The jig host's relay opens its UDP links on the first serial data; a JIG keeps sending while the
// relay's port is closed (Disconnect, the watchdog's reopen).
class NetworkToSerialRelayTest {

    private static long transmitters() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof TransmitUDP_Thread).count();
    }

    @Test
    void aClosedPortLeavesNoUdpLinkBehindWhileSerialDataKeepsComing() throws Exception {
        assumeTrue(new File("/usr/bin/socat").canExecute() && Files.isWritable(Paths.get("/dev")), "needs socat and a writable /dev");
        Path dir = Files.createTempDirectory("relay");
        int n = 70;
        while (new File("/dev/ttyUSB" + n).exists()) n++;
        String port = "ttyUSB" + n;
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + port, "pty,raw,echo=0,link=" + dir.resolve("jig")).start();
        try {
            for (int i = 0; i < 100 && !(dir.resolve("jig").toFile().exists() && new File("/dev/" + port).exists()); i++) Thread.sleep(50);
            OutputStream jig = new FileOutputStream(dir.resolve("jig").toFile());
            Thread data = new Thread(() -> {
                try {
                    while (true) jig.write(new byte[16]);
                } catch (Exception e) {
                    // closed
                }
            });
            data.setDaemon(true);
            data.start();
            NetworkToSerialRelay relay = NetworkToSerialRelay.getInstance();
            long transmitters = transmitters();
            for (int i = 0; i < 60; i++) {
                assertEquals(NetworkToSerialRelay.ConnectionStatus.Connected, relay.openPort(port));
                Thread.sleep(5 + i % 7);
                relay.closePort();
                Thread.sleep(20);
                // a socket without SO_REUSEADDR can't bind a port the relay's receiver holds
                new DatagramSocket(14555).close();
            }
            // nor a transmitter thread, which its restart timer would start a second later
            Thread.sleep(1500);
            assertEquals(transmitters, transmitters());
        } finally {
            socat.destroy();
        }
    }
}
