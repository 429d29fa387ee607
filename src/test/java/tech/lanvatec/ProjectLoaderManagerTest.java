/*
 * Runs save as, open, save and export through ProjectLoaderManager and StandUiController, with
 * frames built by ContextManagerTest's helpers. setUp registers one save listener for the whole
 * class: it records every status in statuses and settles the shared saved future on SAVE_FINISHED
 * or SAVE_ABORTED. save() puts in a fresh future before each call and waits on it, so saves run
 * one at a time. A status that doesn't settle the future, such as SAVE_SNAPSHOT_ABORTED, is only
 * recorded; the test that expects it polls FolderMonitor.isResave instead.
 */
package tech.lanvatec;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tech.lanvatec.ContextManagerTest.delays;
import static tech.lanvatec.ContextManagerTest.frames;
import static tech.lanvatec.ContextManagerTest.onFx;

/**
 * The studio's project jobs as StandUiController runs them: save as, open, save, and export
 * through ffmpeg. Runs against a temporary user.home (preferences and the export's frame list
 * are written there). Needs the JavaFX toolkit; the export needs ffmpeg.
 */
@Timeout(value = 2, unit = TimeUnit.MINUTES)
class ProjectLoaderManagerTest {

    @TempDir
    static Path home;
    private static String realHome;
    private static CompletableFuture<Void> saved;
    private static final List<ProjectLoaderManager.SavingStatus> statuses = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        // Skips the class where no JavaFX toolkit can start.
        AudioTestSupport.startFxOrSkip();
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Makes the next PreferencesManager load from the temporary home.
        dropPreferences();
        ProjectLoaderManager.getInstance().addListener(isOpen -> { });
        ProjectLoaderManager.getInstance().addSaveProjectListener(new ProjectLoaderManager.SaveLoadProjectListener() {
            public void savingStatus(ProjectLoaderManager.SavingStatus status) {
                statuses.add(status);
                // The future is read through the static field when the status arrives, so it must
                // be replaced before the save starts.
                if (status == ProjectLoaderManager.SavingStatus.SAVE_FINISHED) saved.complete(null);
                if (status == ProjectLoaderManager.SavingStatus.SAVE_ABORTED) saved.completeExceptionally(new AssertionError(status));
            }
            public void loadingStatus(ProjectLoaderManager.SavingStatus status) { }
        });
    }

    @AfterAll
    static void restoreHome() throws Exception {
        System.setProperty("user.home", realHome);
        dropPreferences();
        AudioTestSupport.tearDownFfmpeg();
    }

    private static void dropPreferences() throws Exception {
        Field instance = PreferencesManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void save(ContextManager context, File file) throws Exception {
        saved = new CompletableFuture<>();
        // With no file, saveAs(context) writes to the project open at the time, e.g. cat.eas after
        // it was loaded.
        if (file == null) {
            ProjectLoaderManager.getInstance().saveAs(context);
        } else {
            ProjectLoaderManager.getInstance().saveAs(file, context);
        }
        // A save that never ends finished or aborted fails here with a timeout after 30 seconds.
        saved.get(30, TimeUnit.SECONDS);
    }

    @Test
    void savedAsProjectReopensWithItsFramesAndSavesAgain(@TempDir Path dir) throws Exception {
        File project = dir.resolve("cat.eas").toFile();
        save(frames(0.5, 1.0, 1.5), project);
        // Frames go to a "<name>-image" folder beside the project, one file per frame numbered
        // from 0, so the third frame is 2.png.
        assertTrue(Files.exists(dir.resolve("cat-image").resolve("2.png")));

        ContextManager reopened = frames();
        assertTrue(onFx(() -> StandUiController.loadProject(reopened, project)));
        assertEquals(List.of(0.5, 1.0, 1.5), delays(reopened));
        // The reloaded image keeps its 64-pixel width, and its sequence id matches its file
        // number.
        assertEquals(64, reopened.getListSnapshot().get(2).getSnapshotImage().getWidth());
        assertEquals(2, reopened.getListSnapshot().get(2).getSeqId());
        assertTrue(Files.isDirectory(dir.resolve("cat-audio1")));

        reopened.setCurrentIndexCell(0);
        // Removes the 0.5 frame, so the resave must also delete 0.png.
        reopened.deleteSelectedSnapshot();
        save(reopened, null);
        ContextManager again = frames();
        assertTrue(onFx(() -> StandUiController.loadProject(again, project)));
        assertEquals(List.of(1.0, 1.5), delays(again));
        assertFalse(Files.exists(dir.resolve("cat-image").resolve("0.png")));
    }

    @Test
    void aProjectWithoutExtensionInAFolderWithADotKeepsItsFramesBesideIt(@TempDir Path dir) throws Exception {
        // The ".films" dot is in the folder name, not the file name; the frame folder is still
        // named after "cat".
        File project = Files.createDirectories(dir.resolve("my.films")).resolve("cat").toFile();
        save(frames(0.5, 1.0), project);
        assertTrue(Files.exists(dir.resolve("my.films").resolve("cat-image").resolve("1.png")));
        ContextManager reopened = frames();
        assertTrue(onFx(() -> StandUiController.loadProject(reopened, project)));
        assertEquals(List.of(0.5, 1.0), delays(reopened));
    }

    @Test
    void aSaveThatFailsEndsFailedAndNotSaved(@TempDir Path dir) throws Exception {
        ContextManager context = frames(1.0);
        // a folder where the project file goes; a name too long for its frames' folder
        File folder = Files.createDirectories(dir.resolve("cat.eas")).toFile();
        // 250 + 4 = 254 characters fits a 255-byte name limit, but "-image" makes the frame folder
        // 256 characters, so only the frame save fails (SAVE_SNAPSHOT_ABORTED).
        File longName = dir.resolve("c".repeat(250) + ".eas").toFile();
        for (File file : new File[] {folder, longName}) {
            saved = new CompletableFuture<>();
            // Clears the list so it holds only this attempt's statuses.
            statuses.clear();
            ProjectLoaderManager.getInstance().saveAs(file, context);
            // Waits up to 300 × 100 ms = 30 s for the save to end, because SAVE_SNAPSHOT_ABORTED
            // never settles the future.
            for (int i = 0; i < 300 && FolderMonitor.isResave; i++) {
                Thread.sleep(100);
            }
            assertFalse(FolderMonitor.isResave);
            // Exactly two statuses: the start and one abort, of the kind that matches the failure.
            assertEquals(List.of(ProjectLoaderManager.SavingStatus.SAVE_START, file == folder
                    ? ProjectLoaderManager.SavingStatus.SAVE_ABORTED : ProjectLoaderManager.SavingStatus.SAVE_SNAPSHOT_ABORTED), statuses);
        }
    }

    @Test
    void anUnreadableProjectLeavesTheOpenProjectAsItIs(@TempDir Path dir) throws Exception {
        File project = dir.resolve("open.eas").toFile();
        ContextManager context = frames(1.0);
        save(context, project);
        File images = ProjectLoaderManager.getInstance().directorySnapshot;
        File broken = dir.resolve("broken.eas").toFile();
        // Malformed JSON and an empty file are both refused.
        for (String text : new String[] {"{ not json", ""}) {
            Files.writeString(broken.toPath(), text);
            assertFalse(onFx(() -> StandUiController.loadProject(context, broken)));
        }
        // the one that doesn't parse is reported
        assertEquals(JigHostUiControllerTest.texts.getString("project_file_corrupted"), JigHostUiControllerTest.closeAlert(3000));
        assertEquals(List.of(1.0), delays(context));
        assertEquals(project, ProjectLoaderManager.getInstance().getCurrentFileProject());
        // The current file and frame folder are still those of open.eas, and the refused load
        // created no audio folder.
        assertEquals(images, ProjectLoaderManager.getInstance().directorySnapshot);
        assertFalse(Files.exists(dir.resolve("broken-audio0")));
    }

    @Test
    void exportedVideoLastsTheSumOfTheDelays(@TempDir Path dir) throws Exception {
        AudioTestSupport.setUpFfmpeg();
        ContextManager context = frames(0.5, 1.0, 1.2);
        File project = dir.resolve("dog.eas").toFile();
        save(context, project);

        CompletableFuture<Void> exported = new CompletableFuture<>();
        ExportManager.getInstance().addExportListener(status -> {
            if (status == ProjectLoaderManager.SavingStatus.EXPORT_FINISHED) exported.complete(null);
        });
        // The video is written beside the project as dog.mp4.
        ExportManager.getInstance().export(context, ".mp4", project);
        exported.get(60, TimeUnit.SECONDS);

        File video = dir.resolve("dog.mp4").toFile();
        // Prints only the container's duration as a bare number of seconds.
        Process probe = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", video.toString()).start();
        String seconds = new String(probe.getInputStream().readAllBytes()).trim();
        // 0.5 + 1.0 + 1.2 = 2.7 s, within 0.05 s.
        assertEquals(2.7, Double.parseDouble(seconds), 0.05);
    }
}
