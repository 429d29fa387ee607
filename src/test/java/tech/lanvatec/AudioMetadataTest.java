package tech.lanvatec;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

        List<Double> seconds = durations(List.of(clip, notAudio, clip));

        assertEquals(3, seconds.size());
        assertSeconds(1.5, seconds.get(0));
        assertEquals(0.0, seconds.get(1));
        assertSeconds(1.5, seconds.get(2));
    }
}
