/*
 * Runs the jig host window from its FXML against a TestJig that speaks MAVLink over a socat
 * pseudo-terminal pair, checking port handling, log lines, alerts, power commands, the status
 * panel and firmware flashing. start picks a free /dev/ttyUSB<n> name, links one end of the pair
 * there, opens the other end as the TestJig and loads the window on the FX thread; stop turns
 * auto-connect off, cancels the window's two timers by reflection, then closes the relay port,
 * stops the jig and ends socat. The relay, jig and window are static and carry over between tests,
 * so each test starts with connect, which presses Connect only when the relay is not already on
 * the port. UI reads and clicks go through fx, and anything that depends on the serial link is
 * polled with waitFor.
 */
package tech.lanvatec;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ValtaTo.NetworkToSerialRelay;
import ValtaTo.SystemManager;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;
import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_heartbeat;
import com.MAVLink.common.msg_log_data;
import com.MAVLink.common.msg_statustext;
import com.MAVLink.common.msg_sys_status;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The jig host window, loaded as Main loads it, against a test JIG on the far end of a socat
// pseudo serial pair whose near end is linked as /dev/ttyUSB<n> (jSerialComm lists it). The JIG
// sends its heartbeat and "JIG state" line every 500 ms and hands back what reaches it.
class JigHostUiControllerTest {

    /**
     * The port name without "/dev/", as the port list shows it, such as ttyUSB60.
     */
    static String port;
    static Process socat;
    static TestJig jig;
    static Stage stage;
    static JigHostUiController ui;
    /**
     * The one relay instance; tests read its current port name to see whether the window opened or
     * closed the port.
     */
    static final NetworkToSerialRelay relay = NetworkToSerialRelay.getInstance();
    /**
     * The bundle the window's messages come from, used to compare alert texts.
     */
    static final ResourceBundle texts = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
    /**
     * Absolute path of the STM firmware file the window reads; tests create it only when it is
     * absent and delete it afterwards.
     */
    static final Path hex = Paths.get("tools", "NanopixFirmwareSTM.hex").toAbsolutePath();

    @BeforeAll
    static void start() throws Exception {
        // Skips the whole class unless socat can run and links can be made in /dev.
        assumeTrue(new File("/usr/bin/socat").canExecute() && Files.isWritable(Paths.get("/dev")), "needs socat and a writable /dev");
        Path dir = Files.createTempDirectory("jig");
        // Counts up from 60 past every name already present, so no existing device or link is
        // replaced.
        int n = 60;
        while (new File("/dev/ttyUSB" + n).exists()) n++;
        port = "ttyUSB" + n;
        // socat joins two raw pseudo terminals with echo off, one linked at /dev/<port> for the
        // window and the other at a temp file for the jig.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + port, "pty,raw,echo=0,link=" + dir.resolve("jig")).start();
        // Both links must exist within 5 s before the jig opens its end.
        assertTrue(waitFor(() -> dir.resolve("jig").toFile().exists() && new File("/dev/" + port).exists(), 5000));
        jig = new TestJig(dir.resolve("jig").toFile());
        try {
            // Platform.startup throws IllegalStateException when another test class already
            // started the toolkit in this JVM; that case is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) { }
        // Without this, hiding the last open window (this stage or an alert) would shut the
        // toolkit down for the test classes that follow.
        Platform.setImplicitExit(false);
        ui = fx(() -> {
            // alerts other test classes left open would be taken for this window's
            for (Window w : new ArrayList<>(Window.getWindows()))
                if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) w.hide();
            FXMLLoader loader = new FXMLLoader();
            // The controller is taken from this loader, so ui is the instance wired to the shown
            // window.
            Pane p = loader.load(Main.class.getResource("jig_host_ui.fxml").openStream());
            stage = new Stage();
            stage.setScene(new Scene(p));
            stage.show();
            return loader.getController();
        });
    }

    @AfterAll
    static void stop() throws Exception {
        // socat is null when start was skipped by its assumption, and then nothing was set up.
        if (socat == null) return;
        fx(() -> {
            // fire toggles the check box, so it is fired only when auto-connect is on.
            if (ui.serialConnectionModeCb.isSelected()) ui.serialConnectionModeCb.fire();
            stage.hide();
            return null;
        });
        // the window's timers stop as they do on close (stageClosing), or the watchdog would go on
        // reopening the relay's port for the tests that come after
        for (String name : new String[] {"serialListUpdateTimer", "serialPortWatchdogTimer"}) {
            Field timer = JigHostUiController.class.getDeclaredField(name);
            timer.setAccessible(true);
            ((Timer) timer.get(ui)).cancel();
        }
        Thread.sleep(300);
        relay.closePort();
        jig.stop();
        // The jig stops before socat ends, so its threads stop writing before their pseudo
        // terminal goes away.
        socat.destroy();
    }

    @Test
    void portListConnectAutoConnectAndWatchdog() throws Exception {
        // The port list refreshes on a timer; the new port must appear within 3 s.
        assertTrue(waitFor(() -> fx(() -> ui.serialPortsComboBox.getItems().contains(port)), 3000), "port listed");
        connect();
        assertTrue(waitFor(() -> fx(() -> ui.serialConnectButton.getText().equals("Disconnect")), 2000));
        fx(() -> { ui.serialConnectButton.fire(); return null; });
        // Disconnect closes the relay's port before fire returns.
        assertNull(relay.getCurrentPortName());
        assertTrue(waitFor(() -> fx(() -> ui.serialConnectButton.getText().equals("Connect")), 2000));

        // auto-connect searches the ports until the JIG's heartbeat holds one; off closes it for good
        fx(() -> { ui.serialConnectionModeCb.fire(); return null; });
        assertTrue(waitFor(() -> port.equals(relay.getCurrentPortName()) && SystemManager.getInstance().isConnected()
                && fx(() -> ui.serialConnectButton.getText().equals("Disconnect")), 25000), "auto-connected");
        awaitLink();
        fx(() -> { ui.serialConnectionModeCb.fire(); return null; });
        assertNull(relay.getCurrentPortName());
        // Waits 3 s to show that nothing reopens the port once auto-connect is off.
        Thread.sleep(3000);
        assertNull(relay.getCurrentPortName(), "auto-connect off stays off");

        // 3 s without a "JIG state" line: the port is reopened
        connect();
        // Muting stops both the heartbeat and the state line; it is cleared in finally so later
        // tests get lines again.
        jig.muted = true;
        try {
            assertTrue(waitFor(() -> log().contains("Serial port reopened!"), 6000));
            assertEquals(port, relay.getCurrentPortName());
        } finally {
            jig.muted = false;
        }
    }

    @Test
    void logLinesAutoscrollCopyAndFailureAlerts() throws Exception {
        connect();
        // fire toggles autoscroll off; the finally block toggles it back on.
        fx(() -> { ui.enableAutoscroll.fire(); return null; });
        try {
            jig.text("JIG: line while autoscroll is off");
            assertTrue(waitFor(() -> log().contains("JIG: line while autoscroll is off\n"), 3000));
        } finally {
            fx(() -> { ui.enableAutoscroll.fire(); return null; });
        }
        String copied = fx(() -> {
            ui.copyLogToClipboardBtn.fire();
            // The clipboard is read in the same FX job as the copy, and a word comes back so a
            // mismatch shows in the assertion.
            return ui.logTextArea.getText().equals(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)) ? "same" : "differs";
        });
        assertEquals("same", copied);

        // Each pair is a line the JIG sends and the alert text the window must show for it.
        String[][] alerts = {
                {"JIG: ESP no boot token", "ESP chip FAILED!"},
                {"JIG: power FAIL: 3V3", "LDO FAILED! 3V3"},
                {"JIG: wrong boot: DOWNLOAD", "ESP chip FAILED! Wrong ESP boot mode: DOWNLOAD"},
                {"JIG: can't connect to JIG via ESPNOW", "ESP startup FAILED! ESPNOW connection didn't create. Try to push 'Enable power' button again."}};
        for (String[] a : alerts) {
            jig.text(a[0]);
            assertEquals(a[1], closeAlert(3000), a[0]);
        }
        jig.text("JIG: board power on");
        // Waits 1 s for an alert that must not come.
        assertNull(closeAlert(1000), "an ordinary line raises no alert");
    }

    @Test
    void powerButtonsAndRefreshIconReachTheJig() throws Exception {
        connect();
        // Drops commands the jig received earlier, so the next one taken is the one this test
        // caused.
        jig.commands.clear();
        fx(() -> { ui.enablePowerBtn.fire(); return null; });
        // The power buttons send a command numbered 31013 whose param1 is 1 for enable and 3 for
        // disable; the jig's reader queues param1.
        assertEquals(1, jig.nextCommand(2000));

        jig.sysStatus(0x1000143, 0x1000143, 0x1000143);
        jig.text("JIG: MOTORS test: 1111");
        // One MOTORS line with four digits must fill four health items.
        assertTrue(waitFor(() -> fx(() -> status(0).statusText.getText().equals("ok") && health(0).getChildren().size() == 4), 3000));
        fx(() -> { ui.disablePowerBtn.fire(); return null; });
        assertEquals(3, jig.nextCommand(2000));
        assertTrue(waitFor(() -> fx(() -> status(0).statusText.getText().isEmpty() && health(0).getChildren().isEmpty()), 2000), "stale results cleared");

        // a health report ends a test run; the icon then restarts the tests, once until the next report
        jig.text("JIG: LEDS test: 11");
        assertTrue(waitFor(() -> fx(() -> health(1).getChildren().size() == 2), 3000));
        // The refresh icon is the second child of the fourth status row.
        Node icon = fx(() -> ((HBox) ui.hardwareStatusViewVBox.getChildren().get(3)).getChildren().get(1));
        for (int i = 0; i < 2; i++) {
            fx(() -> {
                // A primary-button press with click count 1 and the primary button held, fired
                // straight at the icon node.
                Event.fireEvent(icon, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, false, false, false, null));
                return null;
            });
        }
        // Two presses must send exactly one command with param1 4; the second poll waits 700 ms
        // and must get nothing.
        assertEquals(4, jig.nextCommand(2000));
        assertNull(jig.nextCommand(700), "second press while the tests run is ignored");
        assertTrue(fx(() -> health(1).getChildren().isEmpty()));
    }

    @Test
    void statusPanelShowsBoardSensorsAndJigHealth() throws Exception {
        connect();
        // present: gyro, accel, flow, range; flow not enabled; gyro not healthy; EEPROM absent
        jig.sysStatus(0x143, 0x103, 0x142);
        // Texts in status() order: Accel, Gyro, Range, Flow, EEPROM.
        String[] expected = {"ok", "damaged", "ok", "failed", "not present, ignore"};
        assertTrue(waitFor(() -> fx(() -> {
            for (int i = 0; i < 5; i++)
                if (!status(i).statusText.getText().equals(expected[i])) return false;
            return true;
        }), 3000));
        assertTrue(fx(() -> status(0).statusImage.isVisible() && !status(4).statusImage.isVisible()));

        jig.text("JIG: MOTORS test: 1011");
        jig.text("JIG: LEDS test: 01");
        assertTrue(waitFor(() -> fx(() -> health(0).getChildren().size() == 4 && health(1).getChildren().size() == 2), 3000));
        Image[] m = fx(() -> icons(health(0)));
        Image[] l = fx(() -> icons(health(1)));
        // For MOTORS 1011 the three motors with the same digit must share one Image object and the
        // one that differs must not; the two LEDs of 01 must differ.
        assertSame(m[0], m[2]);
        assertSame(m[0], m[3]);
        assertNotSame(m[0], m[1]);
        assertNotSame(l[0], l[1]);
        // The fourth motor cell is labelled "4", counting from one.
        assertEquals("4", fx(() -> ((javafx.scene.control.Label) ((VBox) health(0).getChildren().get(3)).getChildren().get(0)).getText()));
    }

    @Test
    void flashStmFromEspnowLineAndButtonWithStopAndMissingFile() throws Exception {
        // Skipped when the firmware file already exists, so a real one is never overwritten.
        assumeFalse(Files.exists(hex), "a real tools/NanopixFirmwareSTM.hex is left alone");
        connect();
        // mkdirs returns true only when it created the folder, so cleanup removes only a tools
        // folder this test made.
        boolean madeTools = hex.getParent().toFile().mkdirs();
        try {
            fx(() -> { ui.flashSTM.fire(); return null; });
            assertEquals("STM firmware file " + hex + " not found!", closeAlert(3000));

            // 600 data records; expected holds the bytes the STM side must receive.
            byte[] expected = writeHex(600);
            List<String> labels = new CopyOnWriteArrayList<>();
            fx(() -> { ui.flashSTM.textProperty().addListener((o, was, now) -> labels.add(now)); return null; });

            // a power command in the last 2 s keeps the ESPNOW line from starting a flash
            FirmwarePeer peer = jig.firmware = new FirmwarePeer(Integer.MAX_VALUE);
            fx(() -> { ui.enablePowerBtn.fire(); return null; });
            jig.text("JIG: Nanopix connected via ESPNOW");
            Thread.sleep(2500);
            assertEquals(0, peer.starts);

            long t0 = System.currentTimeMillis();
            jig.text("JIG: Nanopix connected via ESPNOW");
            assertTrue(waitFor(() -> peer.starts > 0, 4000));
            // The flash is expected about 1.5 s after the line; 1300 ms leaves room for timing
            // slack.
            assertTrue(peer.firstStartMs - t0 >= 1300, "flash starts 1.5 s after the line");
            assertEquals(texts.getString("update_completed_msg"), closeAlert(15000));
            assertTrue(labels.contains("Stop STM flashing"));
            assertEquals("Flash STM", fx(() -> ui.flashSTM.getText()));
            assertEquals(0.0, fx(() -> ui.stmFlashingProgressBar.getProgress()));
            // The start packet must carry system id 2 and the byte count of everything sent.
            assertEquals(2, peer.systemId);
            assertEquals(expected.length, peer.size);
            byte[] got = peer.received();
            // With 600 records this is 7 bytes for the address record plus 600 × 21 = 12607 bytes.
            assertArrayEquals(expected, got, "hex records, length byte less one, in order");
            assertArrayEquals(peer.md5, MessageDigest.getInstance("MD5").digest(got));

            // the button flashes too, and while progress shows it stops the transfer
            FirmwarePeer stalled = jig.firmware = new FirmwarePeer(1);
            fx(() -> { ui.flashSTM.fire(); return null; });
            assertTrue(waitFor(() -> fx(() -> ui.stmFlashingProgressBar.getProgress() > 0 && ui.stmFlashingImageStatus.isVisible()), 5000));
            fx(() -> { ui.flashSTM.fire(); return null; });
            assertEquals(texts.getString("update_cancelled_alert"), closeAlert(5000));
            assertEquals("Flash STM", fx(() -> ui.flashSTM.getText()));
            assertTrue(stalled.starts > 0);
        } finally {
            jig.firmware = null;
            Files.deleteIfExists(hex);
            if (madeTools) Files.deleteIfExists(hex.getParent());
        }
    }

    @Test
    void espFlashRequestRunsEsptoolThenReopensPort() throws Exception {
        connect();
        List<Boolean> closed = new CopyOnWriteArrayList<>();
        // Records each change of the relay's closed flag: closed for the flash, open again after
        // it.
        relay.isSerialPortClosed().addListener((o, was, now) -> closed.add(now));
        jig.text("JIG: request ESP flashing");
        String alert = closeAlert(5000);
        assertNotNull(alert);
        // With no flasher in tools, the request must end in a failure alert and the port must come
        // back.
        assertTrue(alert.startsWith("ESP flashing failure.\n"), alert);
        assertTrue(waitFor(() -> port.equals(relay.getCurrentPortName()), 3000), "port reopened");
        assertEquals(List.of(true, false), closed);
        assertTrue(log().contains("Try to flash ESP using serial port: " + port + "\n"));

        // with the flasher stand-in as tools/esptool.exe, the firmware goes down the line and
        // board power is switched on again after the next state line
        Path esptool = hex.resolveSibling("esptool.exe"), bin = hex.resolveSibling("BlinkScript.ino.NANOPIX_V8.bin");
        assumeFalse(Files.exists(esptool) || Files.exists(bin), "a real tools/esptool.exe is left alone");
        boolean madeTools = hex.getParent().toFile().mkdirs();
        try {
            // The flasher copied from stubs and a 5000-byte image from a fixed seed take the
            // places of the tools the window runs.
            Files.copy(Paths.get("stubs", "standins", "esptool.exe"), esptool, StandardCopyOption.COPY_ATTRIBUTES);
            byte[] firmware = new byte[5000];
            new Random(5).nextBytes(firmware);
            Files.write(bin, firmware);
            awaitLink();
            jig.commands.clear();
            jig.text("JIG: request ESP flashing");
            assertEquals("ESP flashed!\n", closeAlert(10000));
            assertTrue(log().contains("\nESP flashed!\n"));
            // Board power is switched on again (param1 1) after flashing.
            assertEquals(1, jig.nextCommand(5000));
            assertEquals(port, relay.getCurrentPortName());
            // ISO-8859-1 turns each byte into one char, so the image's bytes can be found in
            // everything the jig received with a plain contains.
            assertTrue(jig.rawText().contains(new String(firmware, StandardCharsets.ISO_8859_1)), "firmware written to the port");

            // a flasher that stops at 20 % has not flashed the ESP
            Files.writeString(esptool, "#!/bin/sh\necho 'writing flash'\necho '[ 10% ]'\necho '[ 20% ]'\necho 'write failed'\nexit 2\n");
            awaitLink();
            jig.text("JIG: request ESP flashing");
            alert = closeAlert(10000);
            assertNotNull(alert);
            assertTrue(alert.startsWith("ESP flashing failure.\n"), alert);
        } finally {
            Files.deleteIfExists(esptool);
            Files.deleteIfExists(bin);
            if (madeTools) Files.deleteIfExists(hex.getParent());
        }
    }

    // ---- helpers ----

    /** Opens the port with the Connect button and waits until lines flow both ways. */
    static void connect() throws Exception {
        // Pressing Connect while the port is already open would disconnect it, so the click is
        // made only when the relay is on another port or none.
        if (!port.equals(relay.getCurrentPortName())) {
            assertTrue(waitFor(() -> fx(() -> ui.serialPortsComboBox.getItems().contains(port) && ui.serialConnectButton.getText().equals("Connect")), 3000));
            fx(() -> {
                ui.serialPortsComboBox.getSelectionModel().select(port);
                ui.serialConnectButton.fire();
                return null;
            });
            assertEquals(port, relay.getCurrentPortName());
        }
        awaitLink();
    }

    static void awaitLink() throws Exception {
        // nanoTime makes the text unique, so a ping left in the log by an earlier call cannot
        // match.
        String ping = "JIG: ping " + System.nanoTime();
        // The ping is sent again every round (300 ms of polling plus a 50 ms pause) for up to 5 s,
        // so a line lost while the link comes up does not fail the wait.
        assertTrue(waitFor(() -> {
            jig.text(ping);
            return waitFor(() -> log().contains(ping), 300);
        }, 5000), "link up");
    }

    static HardwareStatusViewController status(int i) {
        // Accel, Gyro, Range, Flow, EEPROM as the controller lays them out
        List<Node> rows = ui.hardwareStatusViewVBox.getChildren();
        // Indexes 0..3 fill two rows of two: row i / 2, column i % 2, so i = 3 is row 1, column 1;
        // index 4 is row 2 itself.
        return (HardwareStatusViewController) (i < 4 ? ((HBox) rows.get(i / 2)).getChildren().get(i % 2) : rows.get(2));
    }

    static HBox health(int i) {
        // Row 3 holds a VBox of multi-status views in its first child; index 0 takes the MOTORS
        // line and index 1 the LEDS line.
        VBox v = (VBox) ((HBox) ui.hardwareStatusViewVBox.getChildren().get(3)).getChildren().get(0);
        return ((HardwareMultiStatusViewController) v.getChildren().get(i)).healthItems;
    }

    static Image[] icons(HBox items) {
        // Each health item is a VBox whose second child is its ImageView.
        return items.getChildren().stream().map(v -> ((ImageView) ((VBox) v).getChildren().get(1)).getImage()).toArray(Image[]::new);
    }

    static String log() throws Exception {
        return fx(() -> ui.logTextArea.getText());
    }

    /** Presses OK on the open alert and gives its text, or null if none opens in time. */
    static String closeAlert(long ms) throws Exception {
        // A one-element array lets the lambda hand back the text it found.
        String[] text = {null};
        waitFor(() -> (text[0] = fx(() -> {
            for (Window w : Window.getWindows()) {
                if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                    DialogPane d = (DialogPane) w.getScene().getRoot();
                    ((Button) d.lookupButton(ButtonType.OK)).fire();
                    // Only the first dialog found is closed; its content text is returned, or its
                    // header text when the content is empty.
                    return d.getContentText().isEmpty() ? d.getHeaderText() : d.getContentText();
                }
            }
            return null;
        })) != null, ms);
        return text[0];
    }

    /** Intel HEX of 16-byte records at 0x08000000; gives what the STM should receive. */
    static byte[] writeHex(int records) throws Exception {
        // A fixed seed makes the data bytes the same on every run.
        Random r = new Random(7);
        List<byte[]> recs = new ArrayList<>();
        // Extended linear address record: length 2, address 0, type 4, data 0x0800, which puts the
        // data at 0x08000000.
        recs.add(new byte[] {2, 0, 0, 4, 0x08, 0});
        for (int i = 0; i < records; i++) {
            byte[] rec = new byte[20];
            rec[0] = 16;
            // The record address i × 16 goes big-endian into bytes 1 and 2; byte 3, the type,
            // stays 0 for data.
            rec[1] = (byte) (i * 16 >> 8);
            rec[2] = (byte) (i * 16);
            for (int k = 4; k < 20; k++) rec[k] = (byte) r.nextInt(256);
            recs.add(rec);
        }
        StringBuilder text = new StringBuilder();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] rec : recs) {
            int sum = 0;
            text.append(':');
            for (byte b : rec) {
                text.append(String.format("%02X", b & 0xFF));
                // Summing signed bytes still gives the right low eight bits, and the checksum is
                // their two's complement: 2 + 0 + 0 + 4 + 8 + 0 = 14 makes the first line
                // :020000040800F2.
                sum += b;
            }
            byte[] line = Arrays.copyOf(rec, rec.length + 1);
            line[rec.length] = (byte) -sum;
            text.append(String.format("%02X", -sum & 0xFF)).append("\r\n");
            // In the form sent, the length byte is one less, so 16 becomes 15 and the address
            // record's 2 becomes 1.
            line[0] -= 1;
            sent.write(line);
        }
        // The end-of-file record goes into the text only, not into the bytes expected on the line.
        text.append(":00000001FF\r\n");
        Files.writeString(hex, text);
        return sent.toByteArray();
    }

    /**
     * Checks at least once even when ms is 0, then every 50 ms until the deadline, and returns
     * true as soon as cond does.
     */
    static boolean waitFor(Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            if (cond.call()) return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * Runs c on the FX thread and waits up to 10 s for its value or its failure.
     */
    static <T> T fx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    /** The STM side of a transfer: answers the start packet and each frame below answerFrames. */
    static class FirmwarePeer {
        /**
         * Groups at an offset at or above this limit get no reply: 1 answers only offset 0,
         * Integer.MAX_VALUE answers all.
         */
        final int answerFrames;
        /**
         * Written on the jig's reader thread and read by the test thread, hence volatile.
         */
        volatile int starts, size, systemId;
        volatile long firstStartMs;
        byte[] md5 = new byte[16];
        /**
         * Keyed by offset, each holding 30 parts by id; the TreeMap keeps offsets in order for
         * received.
         */
        final TreeMap<Long, byte[][]> frames = new TreeMap<>();

        FirmwarePeer(int answerFrames) {
            this.answerFrames = answerFrames;
        }

        synchronized msg_log_data onData(msg_log_data m) {
            msg_log_data reply = new msg_log_data();
            reply.ofs = m.ofs;
            // A packet whose offset, id and count are all zero is taken as the start of a transfer
            // and is always answered.
            if (m.ofs == 0 && m.id == 0 && m.count == 0) {
                if (starts++ == 0) firstStartMs = System.currentTimeMillis();
                byte[] d = bytes(m.data, 90);
                md5 = Arrays.copyOf(d, 16);
                // Data bytes 0 to 15 are the MD5 of the file, 16 to 19 its size in little-endian
                // order, and 28 the system id.
                size = (d[16] & 0xFF) | (d[17] & 0xFF) << 8 | (d[18] & 0xFF) << 16 | (d[19] & 0xFF) << 24;
                systemId = d[28];
                return reply;
            }
            // Each data packet is stored at [ofs][id] with its first count bytes.
            frames.computeIfAbsent(m.ofs, k -> new byte[30][])[m.id] = bytes(m.data, m.count);
            // Only part 29, the last of 30, is answered, and only below answerFrames; with
            // answerFrames 1 the group at offset 0 is answered and the next one is not.
            return m.id == 29 && m.ofs < answerFrames ? reply : null;
        }

        synchronized byte[] received() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Every stored group must have all 30 parts filled, since each part is written out in
            // offset order, then id order.
            for (byte[][] f : frames.values())
                for (byte[] p : f) out.write(p, 0, p.length);
            return out.toByteArray();
        }

        /**
         * MAVLink payload arrays hold unsigned bytes as shorts; the cast keeps the low eight bits.
         */
        static byte[] bytes(short[] data, int n) {
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) b[i] = (byte) data[i];
            return b;
        }
    }

    /** The JIG end of the serial pair: heartbeat and state line, commands and firmware it receives. */
    static class TestJig {
        final OutputStream out;
        final InputStream in;
        /**
         * One daemon writer thread sends packets one at a time in the order submitted, and seq is
         * only touched there.
         */
        final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "test-jig");
            t.setDaemon(true);
            return t;
        });
        /**
         * param1 of each received command numbered 31013, in arrival order.
         */
        final BlockingQueue<Integer> commands = new LinkedBlockingQueue<>();
        /**
         * Every byte received from the window, guarded by its own lock because the reader writes
         * it while tests read it.
         */
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        volatile boolean muted, running = true;
        /**
         * Set by the flash tests; while it is null, LOG_DATA packets are ignored.
         */
        volatile FirmwarePeer firmware;
        int seq;

        TestJig(File pty) throws Exception {
            out = new FileOutputStream(pty);
            in = new FileInputStream(pty);
            Thread reader = new Thread(this::read, "test-jig-reader");
            reader.setDaemon(true);
            reader.start();
            // Every 500 ms, unless muted, sends a heartbeat and the state line, both as system
            // 100; daemon threads do not keep the JVM alive.
            Thread ticker = new Thread(() -> {
                while (running) {
                    if (!muted) {
                        send(new msg_heartbeat().pack(), 100);
                        text("JIG state: power off");
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "test-jig-ticker");
            ticker.setDaemon(true);
            ticker.start();
        }

        void read() {
            Parser parser = new Parser();
            byte[] buf = new byte[1024];
            try {
                // running is checked before each read; the loop ends at end of stream or when a
                // read fails after the port closes.
                for (int n; running && (n = in.read(buf)) >= 0; ) {
                    synchronized (raw) {
                        raw.write(buf, 0, n);
                    }
                    for (int i = 0; i < n; i++) {
                        // Each byte goes through one MAVLink parser, which gives a packet when one
                        // is complete.
                        MAVLinkPacket p = parser.mavlink_parse_char(buf[i] & 0xFF);
                        if (p != null && p.msgid == msg_command_int.MAVLINK_MSG_ID_COMMAND_INT) {
                            msg_command_int c = new msg_command_int();
                            c.unpack(p.payload);
                            if (c.command == 31013) commands.add((int) c.param1);
                        } else if (p != null && p.msgid == msg_log_data.MAVLINK_MSG_ID_LOG_DATA && firmware != null) {
                            msg_log_data m = new msg_log_data();
                            m.unpack(p.payload);
                            msg_log_data reply = firmware.onData(m);
                            // Replies to the window's firmware frames go out as system 2.
                            if (reply != null) send(reply.pack(), 2);
                        }
                    }
                }
            } catch (Exception closed) { }
        }

        String rawText() {
            synchronized (raw) {
                // ISO-8859-1 maps every byte to one char, so binary data survives as text.
                return new String(raw.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }

        Integer nextCommand(long ms) throws InterruptedException {
            // Waits up to ms for a queued command and gives null on timeout.
            return commands.poll(ms, TimeUnit.MILLISECONDS);
        }

        void text(String line) {
            msg_statustext m = new msg_statustext();
            m.setText(line);
            // Lines reach the window as STATUSTEXT packets from system 100.
            send(m.pack(), 100);
        }

        void sysStatus(long present, long enabled, long health) {
            msg_sys_status m = new msg_sys_status();
            m.onboard_control_sensors_present = present;
            m.onboard_control_sensors_enabled = enabled;
            m.onboard_control_sensors_health = health;
            send(m.pack(), 2);
        }

        /**
         * The header is set on the writer thread just before encoding; seq wraps at 256, and write
         * errors are printed rather than thrown.
         */
        void send(MAVLinkPacket p, int sysid) {
            writer.execute(() -> {
                p.sysid = sysid;
                p.compid = 1;
                p.seq = seq++ & 0xFF;
                try {
                    out.write(p.encodePacket());
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        void stop() {
            running = false;
            // shutdownNow interrupts the writer; the reader and ticker end the next time they
            // check running.
            writer.shutdownNow();
        }
    }
}
