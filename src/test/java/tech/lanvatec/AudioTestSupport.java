package tech.lanvatec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The audio classes run "ffmpeg" from the working directory on FFmpegRunHelper's thread, and
 * AudioMetadata answers through Platform.runLater: this links the machine's ffmpeg there (removed
 * again afterwards), starts that thread and the FX toolkit, and makes tiny inputs with ffmpeg.
 */
final class AudioTestSupport {
    static final Path SYSTEM_FFMPEG = Paths.get("/usr/bin/ffmpeg");
    private static final Path LINK = Paths.get(new File("").getAbsolutePath(), "ffmpeg");
    private static boolean linkCreated;

    static void setUpFfmpeg() throws IOException {
        assumeTrue(Files.isExecutable(SYSTEM_FFMPEG), "no ffmpeg on this machine");
        if (!Files.exists(LINK, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(LINK, SYSTEM_FFMPEG);
            linkCreated = true;
        }
        FFmpegRunHelper runner = FFmpegRunHelper.getInstance();
        synchronized (runner) {
            if (runner.getState() == Thread.State.NEW) {
                runner.setDaemon(true);
                runner.start();
            }
        }
    }

    static void tearDownFfmpeg() throws IOException {
        if (linkCreated) {
            Files.deleteIfExists(LINK);
            linkCreated = false;
        }
    }

    /** Runs the machine's ffmpeg and returns what it printed. */
    static String ffmpeg(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(SYSTEM_FFMPEG.toString(), "-hide_banner"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "ffmpeg hangs: " + command);
        return output;
    }

    /** A sine tone of the given length, encoded by the file name's extension. */
    static File tone(Path dir, String name, double seconds, int hz) throws Exception {
        File out = dir.resolve(name).toFile();
        ffmpeg("-y", "-f", "lavfi", "-i", "sine=frequency=" + hz + ":duration=" + seconds, out.toString());
        assertTrue(out.length() > 0, "ffmpeg could not make " + out);
        return out;
    }

    private static Boolean fxRunning;

    /**
     * A start that failed (no display) counts as started for later calls, and runLater then
     * blocks, so the FX thread is asked from a thread of its own, once.
     */
    static synchronized void startFxOrSkip() {
        if (fxRunning == null) {
            CountDownLatch answered = new CountDownLatch(1);
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyStarted) {
                // asked below
            } catch (RuntimeException | Error noDisplay) {
                fxRunning = false;
            }
            if (fxRunning == null) {
                Thread ask = new Thread(() -> Platform.runLater(answered::countDown));
                ask.setDaemon(true);
                ask.start();
                try {
                    fxRunning = answered.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    fxRunning = false;
                }
            }
        }
        assumeTrue(fxRunning, "JavaFX does not run here (no display)");
        // closing the last alert must not end the toolkit
        Platform.setImplicitExit(false);
    }

    /** Durations in seconds as AudioMetadata reports them for the timeline cells. */
    static List<Double> durations(List<File> files) throws Exception {
        startFxOrSkip();
        CompletableFuture<List<Double>> result = new CompletableFuture<>();
        new AudioMetadata(new AudioMetadata.AudioMetadataListener() {
            public void AudioDurationComputed(int trackIndex, long duration, File file) { }
            public void AudioListDurationComputed(int trackIndex, ArrayList<Double> list) { result.complete(new ArrayList<>(list)); }
            public void AudioDurationError(int trackIndex, ArrayList<File> f) { result.completeExceptionally(new AssertionError("no duration for " + f)); }
        }).requestAudioListDurations(0, new ArrayList<>(files));
        return result.get(60, TimeUnit.SECONDS);
    }

    static void assertSeconds(double expected, double actual) {
        assertEquals(expected, actual, 0.2);
    }

    private AudioTestSupport() { }
}
