/*
 * Builds AudioManager tracks from ffmpeg tones in a temporary folder. The tests drive conversion,
 * joining and mixing through helpers that each wait on a CompletableFuture, then check the list
 * contents and the durations AudioMetadata measures. addClip lists a file and converts it; convert
 * writes into "film-audio<index>" and swaps the input for the output with replaceAudio; join
 * writes the track's concat list and then runs AudioConcat. Further tests refuse, through
 * TimelineController, a clip that makes the track too long, and export frames with the mix to mp4.
 */
package tech.lanvatec;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tech.lanvatec.AudioTestSupport.assertSeconds;
import static tech.lanvatec.AudioTestSupport.durations;
import static tech.lanvatec.AudioTestSupport.tone;

/**
 * The studio's audio-track jobs with a real ffmpeg, joined as TimelineController joins them:
 * a picked or recorded file is converted into the track's folder and takes its place in the
 * list, the list is joined into concat.mp3, and the tracks are mixed into mixed.mp3.
 */
@Timeout(value = 3, unit = TimeUnit.MINUTES)
class AudioTracksTest {

    @BeforeAll
    static void ffmpeg() throws Exception {
        AudioTestSupport.setUpFfmpeg();
    }

    @AfterAll
    static void removeFfmpegLink() throws Exception {
        AudioTestSupport.tearDownFfmpeg();
    }

    @Test
    void addingClipsToBothTracksConvertsJoinsAndMixesThem(@TempDir Path tmp) throws Exception {
        AudioManager track0 = new AudioManager(0);
        AudioManager track1 = new AudioManager(1);
        // Track 0 gets a 1 s clip at 440 Hz and track 1 a 2 s clip at 660 Hz.
        File clip0 = addClip(track0, 0, tone(tmp, "first.mp3", 1, 440), tmp);
        addClip(track1, 1, tone(tmp, "second.mp3", 2, 660), tmp);
        assertEquals(List.of(clip0), track0.getPathToFiles());
        File concat0 = join(track0, 0, tmp);
        File concat1 = join(track1, 1, tmp);

        CompletableFuture<File> mixed = new CompletableFuture<>();
        // The mix is written into concat0's folder, film-audio0, and the callback hands over the
        // output file.
        new AudioTracksMixer(mixed::complete).startProcessing(new ArrayList<>(List.of(concat0, concat1)), concat0.getParentFile());
        File mix = mixed.get(60, TimeUnit.SECONDS);

        assertEquals(new File(concat0.getParentFile(), "mixed.mp3"), mix);
        List<Double> seconds = durations(List.of(clip0, concat1, mix));
        assertSeconds(1, seconds.get(0));
        assertSeconds(2, seconds.get(1));
        // The mix lasts 2 s: with tracks of 1 s and 2 s, it runs as long as the longer one.
        assertSeconds(2, seconds.get(2));
    }

    @Test
    void replacingAClipRejoinsTheTrackWithTheNewFile(@TempDir Path tmp) throws Exception {
        AudioManager track = new AudioManager(0);
        File kept = addClip(track, 0, tone(tmp, "kept.mp3", 1, 440), tmp);
        // setPathToFiles adds to the existing list: after two addClip calls the track holds two
        // files, which set(1, ...) below needs.
        addClip(track, 0, tone(tmp, "old.mp3", 1, 550), tmp);

        // The file chooser puts the picked file in the clip's place; its conversion replaces it.
        File picked = tone(tmp, "picked.mp3", 3, 660);
        // Slot 1 held old-1.mp3. The picked file now takes it, and its conversion then swaps in
        // picked-1.mp3.
        track.getPathToFiles().set(1, picked);
        File replacement = convert(track, 0, picked, tmp);
        File joined = join(track, 0, tmp);

        assertEquals(List.of(kept, replacement), track.getPathToFiles());
        // The join is 1 s for kept plus 3 s for the picked clip, so 4 s. The old clip is no longer
        // in it.
        assertSeconds(4, durations(List.of(joined)).get(0));
    }

    @Test
    void removingAClipRejoinsTheTrackWithoutIt(@TempDir Path tmp) throws Exception {
        AudioManager track = new AudioManager(1);
        addClip(track, 1, tone(tmp, "gone.mp3", 1, 440), tmp);
        File kept = addClip(track, 1, tone(tmp, "kept.mp3", 2, 550), tmp);

        // Deleting index 0 drops gone-1.mp3, so the join is kept's 2 s alone.
        track.deleteAudioFile(0);
        File joined = join(track, 1, tmp);

        assertEquals(List.of(kept), track.getPathToFiles());
        assertSeconds(2, durations(List.of(joined)).get(0));
    }

    @Test
    void aClipWithAQuoteInItsNameIsJoined(@TempDir Path tmp) throws Exception {
        AudioManager track = new AudioManager(0);
        addClip(track, 0, tone(tmp, "Bob's song.mp3", 1, 440), tmp);
        addClip(track, 0, tone(tmp, "kept.mp3", 2, 550), tmp);

        // The clip whose name holds an apostrophe must still be joined: 1 s plus 2 s gives 3 s.
        assertSeconds(3, durations(List.of(join(track, 0, tmp))).get(0));
    }

    @Test
    void aClipThatMakesTheTrackOutlastTheCartoonIsRefusedAndTheTrackAndMixStayAsTheyWere(@TempDir Path tmp) throws Exception {
        ContextManager context = ContextManagerTest.frames();
        // The three 1.0 values given to the timeline total 3 s, while 1 s kept plus 2.5 s long
        // would make 3.5 s.
        TimelineController timeline = ContextManagerTest.timeline(context, 1.0, 1.0, 1.0);
        Path dir = Files.createDirectories(tmp.resolve("film-audio0"));
        // The timeline writes concat.mp3 and mixed.mp3 into this folder, where they are checked
        // below.
        ProjectLoaderManager.getInstance().directoryAudio[0] = dir.toFile();
        AudioManager track = context.getAudioManager(0);

        File kept = addThroughTimeline(timeline, track, tone(tmp, "kept.mp3", 1, 440), dir);
        // This polls every 100 ms, up to 300 times, until track 0's audio box holds 3 children,
        // and only then adds the second clip.
        for (int i = 0; i < 300 && ContextManagerTest.onFx(() -> timeline.timelineAudioMainHBox0.getChildren().size()) < 3; i++) {
            Thread.sleep(100);
        }
        addThroughTimeline(timeline, track, tone(tmp, "long.mp3", 2.5, 660), dir);

        // closeAlert waits up to 60000 ms for an alert and returns its text, which must be the
        // duration error.
        assertEquals(JigHostUiControllerTest.texts.getString("error_add_new_audio_duration"), JigHostUiControllerTest.closeAlert(60000));
        assertEquals(List.of(kept), track.getPathToFiles());
        // Both concat.mp3 and mixed.mp3 still last 1 s, the kept clip alone.
        List<Double> seconds = durations(List.of(dir.resolve("concat.mp3").toFile(), dir.resolve("mixed.mp3").toFile()));
        assertSeconds(1, seconds.get(0));
        assertSeconds(1, seconds.get(1));
    }

    /** Adds a file as the track's "add a file" item does: the chooser lists it, the timeline converts it. */
    private static File addThroughTimeline(TimelineController timeline, AudioManager track, File input, Path dir) throws Exception {
        // The output name replaces ".mp3" with "-1.mp3", so long.mp3 becomes long-1.mp3.
        File converted = dir.resolve(input.getName().replace(".mp3", "-1.mp3")).toFile();
        ContextManagerTest.onFx(() -> {
            track.getPathToFiles().add(input);
            // The list change and the state are set on the FX thread before the converter starts.
            // The timeline itself is the converter's listener.
            timeline.stateConverting[0] = TimelineController.StateConvertingAndConcat.ADDING_NEW_CELL;
            return new AudioConverter(0, input, converted.toPath(), timeline);
        });
        return converted;
    }

    /** Exports frames with these delays and a 2 s clip as track 0's mix, as "<name>.mp4" in tmp. */
    private static File export(Path tmp, String name, double... delays) throws Exception {
        AudioTestSupport.startFxOrSkip(); // the export runs as a javafx.concurrent.Task
        Path images = Files.createDirectories(tmp.resolve(name + "-image"));
        ContextManager context = new ContextManager();
        // Every track gets a manager, but only track 0 gets a file.
        for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++)
            context.setAudioManager(i, new AudioManager(i));
        for (int i = 0; i < delays.length; i++) {
            // This makes one 64x48 red PNG per delay, named by its index.
            AudioTestSupport.ffmpeg("-y", "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1", images.resolve(i + ".png").toString());
            SnapshotModel frame = new SnapshotModel();
            frame.setSnapshot(null, i, delays[i]);
            context.addDataToList(frame);
        }
        AudioManager track0 = context.getAudioManager(0);
        // The mix is set directly to a 2 s tone and listed, so no conversion or join runs before
        // the export.
        track0.mixedFile = tone(tmp, "mixed.mp3", 2, 440);
        track0.setPathToFiles(new ArrayList<>(List.of(track0.mixedFile)));

        CompletableFuture<Void> finished = new CompletableFuture<>();
        // Only EXPORT_FINISHED completes the future; other statuses are ignored.
        ExportManager.getInstance().addExportListener(status -> {
            if (status == ProjectLoaderManager.SavingStatus.EXPORT_FINISHED) finished.complete(null);
        });
        // The mp4 takes its name from the .eas file in the same folder.
        ExportManager.getInstance().export(context, ".mp4", tmp.resolve(name + ".eas").toFile());
        finished.get(60, TimeUnit.SECONDS);
        return tmp.resolve(name + ".mp4").toFile();
    }

    @Test
    void exportCarriesTheMixedTrack(@TempDir Path tmp) throws Exception {
        // With only an input, ffmpeg prints the stream info, which must show a video stream and an
        // mp3 audio stream.
        String info = AudioTestSupport.ffmpeg("-i", export(tmp, "film", 1.0, 1.0).toString());
        assertTrue(info.contains("Video:") && info.contains("Audio: mp3"), info);
        // The frame delays total 2 s and the clip lasts 2 s, so the file lasts 2 s.
        assertTrue(info.contains("Duration: 00:00:02"), info);
    }

    /**
     * The delays total 0.5 + 0.55 = 1.05 s. The 2 s clip must not lengthen the video, and the
     * apostrophe in the name must not stop the export.
     */
    @Test
    void exportOfAProjectWithAQuoteInItsNameLastsTheSumOfTheDelays(@TempDir Path tmp) throws Exception {
        // the frames were shortened after the 2 s clip was added; the delays are seconds
        assertSeconds(1.05, durations(List.of(export(tmp, "Bob's film", 0.5, 0.55))).get(0));
    }

    /** Adds a file to the track as the file chooser does, then converts it in place. */
    private static File addClip(AudioManager track, int trackIndex, File input, Path project) throws Exception {
        // This returns true because the tone file exists.
        assertTrue(track.setPathToFiles(new ArrayList<>(List.of(input))));
        return convert(track, trackIndex, input, project);
    }

    private static File convert(AudioManager track, int trackIndex, File input, Path project) throws Exception {
        Path dir = Files.createDirectories(project.resolve("film-audio" + trackIndex));
        CompletableFuture<File> converted = new CompletableFuture<>();
        // The callback receives the index, the input and the output. replaceAudio swaps the input
        // for the output in the list before the future completes.
        new AudioConverter(trackIndex, input, dir.resolve(input.getName().replace(".mp3", "-1.mp3")), (index, in, out) -> {
            track.replaceAudio(in, out);
            converted.complete(out);
        });
        File out = converted.get(60, TimeUnit.SECONDS);
        // A zero-length output means ffmpeg did not convert the clip.
        assertTrue(out.length() > 0, "not converted: " + input);
        return out;
    }

    private static File join(AudioManager track, int trackIndex, Path project) throws Exception {
        // The concat list is saved from the track's current files before AudioConcat runs on the
        // track's folder.
        track.saveConcatFile();
        CompletableFuture<File> joined = new CompletableFuture<>();
        // AudioConcat's callback hands over the joined file, which the future waits for.
        new AudioConcat(trackIndex, (index, file) -> joined.complete(file), project.resolve("film-audio" + trackIndex).toFile());
        File concat = joined.get(60, TimeUnit.SECONDS);
        assertTrue(concat.length() > 0, "not joined: " + track.getPathToFiles());
        return concat;
    }
}
