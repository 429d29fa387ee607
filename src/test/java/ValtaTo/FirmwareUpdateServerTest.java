/*
 * Drives the firmware update service as a client would. `request` opens a loopback socket on port
 * 3333, sends one JSON line naming the file and collects reply lines until a result or a final
 * error. The fake Nanopix, SystemManager and the server singleton are set up once for the class.
 * The server listener stands in for the window: it records each question about a flying board and
 * answers it 300 ms later with continue or cancel, according to `userAgrees`. Tests change the
 * fake's flight state, so later tests see what earlier ones left.
 */
package ValtaTo;

import static org.junit.jupiter.api.Assertions.*;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_manual_control;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The firmware update service on TCP 3333: one JSON line with the file in, JSON lines out; a
// flying Nanopix is flashed only if the user agrees, after it has landed.
class FirmwareUpdateServerTest {

    static FakeNanopixLink nanopix;
    static FirmwareUpdateServer server;
    /**
     * Gets one "flying" entry each time the service asks the user; the flying test reads it after
     * both of its requests.
     */
    static final List<String> asked = new ArrayList<>();
    /**
     * Volatile because the delayed executor reads it on another thread.
     */
    static volatile boolean userAgrees;
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        nanopix = new FakeNanopixLink();
        // Ties SystemManager to the real connections, so heartbeats from the fake reach it and its
        // land command goes out to the fake.
        SystemManager.getInstance().initialize(ConnectionsManager.getInstance());
        server = FirmwareUpdateServer.getInstance();
        server.addListener(new FirmwareUpdateServer.FirmwareUpdateServerListener() {
            public void newFirmwareFilepath(String filepath) { }
            public void updateServerStatus() {
                asked.add("flying");
                // answered later, as the user does in the window
                CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(
                        userAgrees ? server::continueUpdateFirmware : server::cancelUpdateFirmware);
            }
        });
        // The server is a singleton that may already be running from another test class in the
        // same JVM, so it is started only if its thread is not alive.
        if (!server.serverThread.isAlive()) server.start();
        // Waits up to 60 × 50 ms = 3 s for the fake's heartbeat to mark the board connected; the
        // loop ends without failing if it never does.
        for (int i = 0; i < 60 && !SystemManager.getInstance().isConnected(); i++) Thread.sleep(50);
    }

    @AfterAll
    static void close() {
        nanopix.close();
    }

    /** The replies up to the result or an error other than "preflight waiting" (11); the service then ends the connection. */
    private static List<String> request(Path firmware) throws Exception {
        List<String> replies = new ArrayList<>();
        try (Socket socket = new Socket("127.0.0.1", 3333)) {
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            out.write(("{\"firmware\":\"" + firmware + "\"}\n").getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                replies.add(line);
                // Error 11 is the interim "preflight waiting" reply, so reading goes on past it;
                // any other error line, or a result_code line, is the last one.
                if (line.contains("result_code") || (line.contains("error_code") && !line.contains(": 11 }"))) break;
            }
            // After the last reply the service must close the socket, so the next read returns end
            // of stream.
            assertNull(in.readLine());
        }
        return replies;
    }

    @Test
    void missingFileIsAnsweredWithItsErrorOnThisComputerOnly() throws Exception {
        // A missing file is answered at once with a single error line, code 2.
        assertEquals(List.of("{ \"error\" : \"file not found\", \"error_code\" : 2 }"), request(dir.resolve("none.bin")));
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (!address.isLoopbackAddress()) {
                    // Every non-loopback address must refuse the connection. A refused connect
                    // throws ConnectException, a SocketException, so this proves the service
                    // listens on loopback only.
                    assertThrows(SocketException.class, () -> new Socket(address, 3333).close(), address::toString);
                }
            }
        }
    }

    @Test
    void hexWhileAnUpdateRunsIsAnsweredWithItsError() throws Exception {
        // Only one update may run at a time, so any sender left over from another test is allowed
        // to finish first.
        FirmwareDataSender last = FirmwareDataSenderFactory.getInstance().getActiveSender();
        while (last != null && last.isRunning()) Thread.sleep(5);
        FirmwareDataSender running = FirmwareDataSenderFactory.getInstance().tryToCreateEspFirmwareSender(
                Files.write(dir.resolve("big.bin"), new byte[60000]).toFile());
        // Started directly rather than through the service, so the service's own request finds an
        // update already running and answers with code 8.
        running.start();
        try {
            Path hex = Files.writeString(dir.resolve("fw.hex"), ":0400000001020304F2\n:00000001FF\n");
            assertEquals(List.of("{ \"error\" : \"already running\", \"error_code\" : 8 }"), request(hex));
        } finally {
            // Stopped and awaited in finally, so later tests aren't refused.
            running.stop();
            while (running.isRunning()) Thread.sleep(5);
        }
    }

    @Test
    void flyingNanopixIsAskedAboutThenLandedAndFlashedWithProgress() throws Exception {
        byte[] bin = new byte[7000];
        new Random(3).nextBytes(bin);
        Path file = Files.write(dir.resolve("fw.bin"), bin);
        // Flight state 2 is the state SystemManager counts as a running mission. The half second
        // lets a heartbeat carrying it arrive before the request.
        nanopix.flightState = 2;
        Thread.sleep(500);

        userAgrees = false;
        // Refusing leaves the board in the air: no land command is sent.
        assertEquals(List.of("{ \"error\" : \"canceled by user\", \"error_code\" : 13 }"), request(file));
        assertFalse(nanopix.landCommandReceived);

        userAgrees = true;
        List<String> replies = request(file);
        // Each of the two requests asked the user once, so there are two entries.
        assertEquals(List.of("flying", "flying"), asked);
        // Agreeing makes the service command a landing before it flashes.
        assertTrue(nanopix.landCommandReceived);
        // The first reply is the interim preflight-waiting error, sent while the board lands.
        assertTrue(replies.get(0).contains("preflight waiting"), replies::toString);
        for (String reply : replies) {
            assertTrue(JsonParser.parseString(reply).isJsonObject(), reply);
        }
        // Progress is sent as whole percentages, and 0, 50 and 100 must be among them.
        assertTrue(replies.containsAll(List.of("{ \"progress\" : 0 }", "{ \"progress\" : 50 }", "{ \"progress\" : 100 }")), replies::toString);
        // Result code 1 marks success and is always the last line.
        assertEquals("{ \"result_code\" : 1 }", replies.get(replies.size() - 1));
        assertArrayEquals(bin, nanopix.firmware.toByteArray());
    }

    @Test
    void manualControlUnlockedAfterAFlashSendsPitchOnXAndRollOnY() throws Exception {
        ManualController.getInstance().unlockManualControl();
        // Worked, from the packet that comes out: the fourth argument (-200) lands in x, the third
        // (100) in y, the first (400) in z and the second (30) in r.
        ManualController.getInstance().sendManualControl((short) 400, (short) 30, (short) 100, (short) -200);
        // Waits up to 2 s on the fake link for a MANUAL_CONTROL packet.
        MAVLinkPacket packet = nanopix.next(msg_manual_control.MAVLINK_MSG_ID_MANUAL_CONTROL, 2000);
        msg_manual_control msg = new msg_manual_control();
        msg.unpack(packet.payload);
        assertEquals(List.of(-200, 100, 400, 30), List.of((int) msg.x, (int) msg.y, (int) msg.z, (int) msg.r));
    }
}
