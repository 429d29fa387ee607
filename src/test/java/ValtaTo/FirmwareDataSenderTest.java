/*
 * Checks firmware flashing end to end against a fake UDP Nanopix. The factory builds an ESP sender
 * from a .bin file or an STM sender from a .hex file. `start` registers a listener whose finished
 * callback completes a future, and the fake link records what arrived. The factory lets only one
 * sender be active at a time, so each test waits for `isRunning` to clear before the next sender
 * is made.
 */
package ValtaTo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Flashing from the main window: the factory makes the sender for a .bin (ESP) or .hex (STM) file,
// which sends it over the UDP link to a test Nanopix.
class FirmwareDataSenderTest {

    /**
     * Shared by all tests in the class. It is opened once before them and closed after, so its
     * recorded fields hold whatever the last transfer left.
     */
    static FakeNanopixLink nanopix;
    @TempDir
    static Path dir;

    @BeforeAll
    static void link() throws Exception {
        nanopix = new FakeNanopixLink();
    }

    @AfterAll
    static void close() {
        nanopix.close();
    }

    /**
     * The listener is added before `start`, so a quick finish can't be missed. The future
     * completes with the error code from the finished callback, and progress reports are ignored.
     */
    private static CompletableFuture<FirmwareDataSender.ErrorCodes> start(FirmwareDataSender sender) throws Exception {
        CompletableFuture<FirmwareDataSender.ErrorCodes> result = new CompletableFuture<>();
        sender.addListener(new FirmwareDataSender.FirmwareDataSenderListener() {
            public void firmwareDataSenderProgress(int systemId, float progress) { }
            public void firmwareDataSenderFinished(int systemId, FirmwareDataSender.ErrorCodes errorCode) { result.complete(errorCode); }
        });
        sender.start();
        return result;
    }

    @Test
    void espBinAndStmHexReachTheNanopixWhole() throws Exception {
        byte[] bin = new byte[7000];
        // Seeded, so every run sends the same 7000 bytes.
        new Random(1).nextBytes(bin);
        Path binFile = Files.write(dir.resolve("fw.bin"), bin);
        FirmwareDataSenderFactory factory = FirmwareDataSenderFactory.getInstance();

        FirmwareDataSender esp = factory.tryToCreateEspFirmwareSender(binFile.toFile());
        assertEquals(FirmwareDataSender.ErrorCodes.NO_ERROR, start(esp).get(20, TimeUnit.SECONDS));
        // ESP flashing is addressed to system 1 and STM flashing, below, to system 2. The start
        // message carries the file size and the MD5 of the whole file, which is compared with the
        // digest of the raw bytes.
        assertEquals(1, nanopix.startSystemId);
        assertEquals(7000, nanopix.startSize);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(bin), nanopix.startMd5);
        assertArrayEquals(bin, nanopix.firmware.toByteArray());
        while (esp.isRunning()) Thread.sleep(5);   // cleared just after the listeners are told

        // each hex record goes whole, its first (length) byte less one; the end record is left out
        Path hexFile = Files.writeString(dir.resolve("fw.hex"), ":0400000001020304F2\n:020004000506EF\n:00000001FF\n");
        FirmwareDataSender stm = factory.tryToCreateStmFirmwareSender(hexFile.toFile());
        assertEquals(FirmwareDataSender.ErrorCodes.NO_ERROR, start(stm).get(20, TimeUnit.SECONDS));
        assertEquals(2, nanopix.startSystemId);
        // Worked: the record bytes 04 00 00 00 01 02 03 04 F2 arrive as 3, 0, 0, 0, 1, 2, 3, 4,
        // F2, and 02 00 04 00 05 06 EF arrive as 1, 0, 4, 0, 5, 6, EF.
        assertArrayEquals(new byte[] {3, 0, 0, 0, 1, 2, 3, 4, (byte) 0xF2, 1, 0, 4, 0, 5, 6, (byte) 0xEF}, nanopix.firmware.toByteArray());
    }

    @Test
    void hexWithABlankLineGivesNoSender() throws Exception {
        Path hexFile = Files.writeString(dir.resolve("blank.hex"), ":0400000001020304F2\n\n:020004000506EF\n:00000001FF\n");
        // A single empty line between records makes the factory return null instead of a sender.
        assertNull(FirmwareDataSenderFactory.getInstance().tryToCreateStmFirmwareSender(hexFile.toFile()));
    }

    @Test
    void secondUpdateIsRefusedWhileOneRunsAndStopCancels() throws Exception {
        // 60000 bytes keeps the transfer busy long enough for the refusal and the stop to happen
        // while it runs.
        Path binFile = Files.write(dir.resolve("big.bin"), new byte[60000]);
        FirmwareDataSenderFactory factory = FirmwareDataSenderFactory.getInstance();
        FirmwareDataSender first = factory.tryToCreateEspFirmwareSender(binFile.toFile());
        CompletableFuture<FirmwareDataSender.ErrorCodes> result = start(first);

        // The refusal holds across kinds: an STM request is turned away while an ESP sender runs,
        // and `getLastRejectedReason` says why.
        assertNull(factory.tryToCreateStmFirmwareSender(binFile.toFile()));
        assertEquals(FirmwareDataSenderFactory.RejectedReason.UPDATE_ALREADY_RUNNING, factory.getLastRejectedReason());

        first.stop();
        // `stop` ends the transfer through the same finished callback, with CANCELLED.
        assertEquals(FirmwareDataSender.ErrorCodes.CANCELLED, result.get(10, TimeUnit.SECONDS));
        while (first.isRunning()) Thread.sleep(5);
    }
}
