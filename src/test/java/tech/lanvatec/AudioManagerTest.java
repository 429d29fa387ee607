/*
 * Exercises AudioManager on its own: recording from a microphone into a per-track folder next to
 * the given project file, stopping when nothing is recording, and dropping listed files that do
 * not exist. The recording test is skipped when no line supports 44.1 kHz 16-bit mono big-endian
 * PCM. It also waits for the file to stop growing before it reads the length.
 */
package tech.lanvatec;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

@Timeout(value = 1, unit = TimeUnit.MINUTES)
class AudioManagerTest {

    @Test
    void recordingHandsOverTheFileBeingRecorded(@TempDir Path tmp) throws Exception {
        // The format is 44100 Hz, 16-bit, one channel, 2-byte frames, big-endian.
        AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100, 16, 1, 2, 44100, true);
        assumeTrue(AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class, format)),
                "no microphone (the stand-in one is on the classpath with -Pstandins)");
        AudioManager track = new AudioManager(1);

        track.record(tmp.resolve("film").toFile());
        Thread.sleep(1500);
        File recorded = track.stopRec();

        // The folder is the project file's name plus "-audio" plus the track index, so "film" and
        // track 1 give "film-audio1".
        File folder = tmp.resolve("film-audio1").toFile();
        assertEquals(folder, recorded.getParentFile());
        assertEquals(folder, ProjectLoaderManager.getInstance().directoryAudio[1]);
        assertEquals(List.of(recorded), track.getPathToFiles());
        assertEquals(recorded, track.getLastSelectedAudioFile());
        // The recording thread finishes the file once the line is closed.
        long size = -1;
        // The loop ends once two reads taken 200 ms apart give the same length, meaning the
        // recording thread has finished writing.
        while (size != recorded.length()) {
            size = recorded.length();
            Thread.sleep(200);
        }
        // Frames divided by 44100 give seconds. About 1.5 s of recording should land between 1 and
        // 3 s, which leaves room for the line's start and stop delay.
        double seconds = AudioSystem.getAudioFileFormat(recorded).getFrameLength() / 44100.0;
        assertTrue(seconds > 1.0 && seconds < 3.0, "recorded " + seconds + " s");
    }

    @Test
    void stopWithoutARecordingGivesAnEmptyFileAndKeepsTheList() {
        AudioManager track = new AudioManager(0);
        // With no recording, stopRec returns new File("") and adds nothing to the list.
        assertEquals(new File(""), track.stopRec());
        assertTrue(track.getPathToFiles().isEmpty());
    }

    @Test
    void filesOfAProjectThatAreMissingAreSkipped(@TempDir Path tmp) throws Exception {
        File present = Files.writeString(tmp.resolve("a.mp3"), "x").toFile();
        AudioManager track = new AudioManager(0);
        // This returns false because gone.mp3 was never written, and the list keeps only a.mp3.
        assertFalse(track.setPathToFiles(new ArrayList<>(List.of(present, tmp.resolve("gone.mp3").toFile()))));
        assertEquals(List.of(present), track.getPathToFiles());
    }
}
