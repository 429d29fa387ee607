/*
 * Checks the durations AudioMetadata reports for a list of files. The machine's ffmpeg is linked
 * into the working directory for the whole class, and answers arrive through listener callbacks.
 * The tests cover a file with no duration, a second request on the same instance, a duration
 * printed after very long ffmpeg output, and a command that cannot start on a separately started
 * FFmpegRunHelper. Each test waits on CompletableFutures that the listener completes, so a missing
 * answer fails on a timeout instead of hanging.
 */
package tech.lanvatec;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static tech.lanvatec.AudioTestSupport.assertSeconds;
import static tech.lanvatec.AudioTestSupport.durations;
import static tech.lanvatec.AudioTestSupport.tone;

@Timeout(value = 1, unit = TimeUnit.MINUTES)
class AudioMetadataTest {

    @BeforeAll
    static void ffmpeg() throws Exception {
        AudioTestSupport.setUpFfmpeg();
    }

    @AfterAll
    static void removeFfmpegLink() throws Exception {
        AudioTestSupport.tearDownFfmpeg();
    }

    @Test
    void aFileWithoutADurationKeepsItsPlaceWithZero(@TempDir Path tmp) throws Exception {
        File notAudio = Files.writeString(tmp.resolve("notes.bin"), "not audio\n").toFile();
        File clip = tone(tmp, "clip.wav", 1.5, 440);

        // The text file sits between two clips. Its slot must hold 0.0 rather than disappear, so
        // the durations still line up with the files by position.
        List<Double> seconds = durations(List.of(clip, notAudio, clip));

        assertEquals(3, seconds.size());
        assertSeconds(1.5, seconds.get(0));
        assertEquals(0.0, seconds.get(1));
        assertSeconds(1.5, seconds.get(2));
    }

    @Test
    void aSecondListRequestGivesTheDurationsOfItsOwnFiles(@TempDir Path tmp) throws Exception {
        AudioTestSupport.startFxOrSkip();
        File clip = tone(tmp, "clip.wav", 1.5, 440);
        // There is one future per expected answer, and the listener completes them in the order
        // the answers arrive.
        List<CompletableFuture<List<Double>>> results = List.of(new CompletableFuture<>(), new CompletableFuture<>());
        AudioMetadata metadata = new AudioMetadata(listener(results));

        metadata.requestAudioListDurations(0, new ArrayList<>(List.of(clip, clip)));
        // The second request is sent only after the first answer has come back, so results.get(1)
        // can only be the one-file request's answer.
        assertEquals(2, results.get(0).get(60, TimeUnit.SECONDS).size());
        metadata.requestAudioListDurations(0, new ArrayList<>(List.of(clip)));

        List<Double> seconds = results.get(1).get(60, TimeUnit.SECONDS);
        assertEquals(1, seconds.size());
        assertSeconds(1.5, seconds.get(0));
    }

    @Test
    void aDurationAfterALongOutputIsRead(@TempDir Path tmp) throws Exception {
        // ffmpeg prints each tag on a line of its own before the duration
        StringBuilder tags = new StringBuilder(";FFMETADATA1\n");
        // The 12000 tag lines make ffmpeg print that many metadata lines before the Duration line,
        // which must still be found.
        for (int i = 0; i < 12000; i++)
            tags.append("tag").append(i).append("=x\n");
        Path metadata = Files.writeString(tmp.resolve("tags.txt"), tags);
        File clip = tmp.resolve("tagged.mp3").toFile();
        // "-map_metadata 1" copies the tags from the second input, the metadata file, into the
        // mp3.
        AudioTestSupport.ffmpeg("-y", "-f", "lavfi", "-i", "sine=duration=1.5", "-i", metadata.toString(), "-map_metadata", "1", clip.toString());

        assertSeconds(1.5, durations(List.of(clip)).get(0));
    }

    @Test
    void aCommandThatCannotStartEndsItsTaskAndAnInterruptEndsTheRunner(@TempDir Path tmp) throws Exception {
        List<CompletableFuture<List<Double>>> results = List.of(new CompletableFuture<>());
        AudioMetadata metadata = new AudioMetadata(listener(results));
        FFmpegRunHelper runner = new FFmpegRunHelper();
        // As a daemon, the runner cannot keep the JVM alive if the interrupt below fails to end
        // it.
        runner.setDaemon(true);
        runner.start();

        // The quoted program path names a file that was never created, so the process cannot
        // start. The runner must then call AudioDurationError, which completes the future
        // exceptionally.
        runner.PushCommand(new FFmpegRunHelper.HelperForQueue(metadata, '"' + tmp.resolve("no-ffmpeg").toString() + '"' + " -i x.mp3", 0));
        // get wraps the AssertionError from AudioDurationError in an ExecutionException.
        assertThrows(ExecutionException.class, () -> results.get(0).get(10, TimeUnit.SECONDS));

        // The interrupt must end the runner's loop within the 5 s join.
        runner.interrupt();
        runner.join(5000);
        assertFalse(runner.isAlive());
    }

    /**
     * The answers counter picks the next future, so successful and failed answers share one order.
     * AudioDurationComputed is ignored.
     */
    private static AudioMetadata.AudioMetadataListener listener(List<CompletableFuture<List<Double>>> results) {
        return new AudioMetadata.AudioMetadataListener() {
            int answers;
            public void AudioDurationComputed(int trackIndex, long duration, File file) { }
            public void AudioListDurationComputed(int trackIndex, ArrayList<Double> list) { results.get(answers++).complete(new ArrayList<>(list)); }
            public void AudioDurationError(int trackIndex, ArrayList<File> f) { results.get(answers++).completeExceptionally(new AssertionError("no duration for " + f)); }
        };
    }
}
