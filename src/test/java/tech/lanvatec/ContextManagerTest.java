/*
 * Drives ContextManager through the calls the studio's views make and checks the frame list,
 * selection indexes, delays and image files that result. Contexts come from frames, which gives
 * one AudioManager per audio track and then appends blank frames with given delays, or from
 * timeline, which joins a TimelineController on the FX thread before appending. Work that touches
 * JavaFX goes through onFx, which runs it on the FX application thread and blocks the test until
 * it returns. The folder-watch tests share the one FolderMonitor instance over subfolders of the
 * class-wide watchedFolders directory, and the monitor is stopped once after all tests.
 */
package tech.lanvatec;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The studio's frame jobs as the views call them: frames added as a snapshot adds them,
 * selection by click, Shift, arrows and Ctrl, copy and paste, delete, delay edits through the
 * functional view, and a frame reloaded when its file changes. Needs the JavaFX toolkit.
 */
@Timeout(value = 1, unit = TimeUnit.MINUTES)
class ContextManagerTest {

    /** Folders FolderMonitor watches; it stops at the end. */
    @TempDir
    static Path watchedFolders;

    /**
     * Runs once before any test, because the images and controllers made later need the JavaFX
     * toolkit running.
     */
    @BeforeAll
    static void fx() {
        AudioTestSupport.startFxOrSkip();
    }

    /**
     * The monitor is a single shared instance used by several tests, so it is stopped once after
     * all of them rather than after each.
     */
    @AfterAll
    static void stopFolderMonitor() {
        FolderMonitor.getInstance().stopMonitorFolder();
    }

    /**
     * Queues job on the FX application thread and blocks the calling thread until it finishes,
     * giving its value or its failure (wrapped by CompletableFuture.get in an ExecutionException);
     * a job still running after 30 s makes get throw TimeoutException. Every caller here is on the
     * test thread, since a call from the FX thread would wait on work queued behind itself.
     */
    static <T> T onFx(Callable<T> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * Frames added the way a snapshot, a time-lapse tick or a loaded image adds them, to a context
     * holding the tracks' audio managers as the timeline hands them over.
     */
    static ContextManager frames(double... delays) {
        // Every track index from 0 to AUDIO_TRACKS_COUNT - 1 gets its own AudioManager before the
        // first frame is added, so the context is complete when addDataToList runs.
        ContextManager context = new ContextManager();
        for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
            context.setAudioManager(i, new AudioManager(i));
        }
        addFrames(context, delays);
        return context;
    }

    /**
     * Each frame takes the list size at the moment it is added as its id, so ids follow on from
     * frames already present: delays 1.0, 0.5, 2.0 on an empty context give ids 0, 1, 2, and
     * adding two more afterwards gives 3 and 4.
     */
    static void addFrames(ContextManager context, double... delays) {
        for (double delay : delays) {
            SnapshotModel frame = new SnapshotModel();
            // TYPE_INT_RGB pixels start at zero, so every frame is opaque black (ARGB 0xFF000000),
            // which lets the edit test tell an edited cell from an untouched one.
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            frame.setSnapshot(SwingFXUtils.toFXImage(image, null), context.getListSnapshot().size(), delay);
            context.addDataToList(frame);
        }
    }

    /** Frames in a context joined to the timeline view first, as StandUiController joins them. */
    static TimelineController timeline(ContextManager context, double... delays) throws Exception {
        // The controller is built and joined on the FX thread and frames are only added after
        // setContext, so the timeline sees each addition; callers pass a context made by frames()
        // with no delays.
        return onFx(() -> {
            TimelineController timeline = new TimelineController();
            timeline.setContext(context);
            addFrames(context, delays);
            return timeline;
        });
    }

    /**
     * Delays are compared by exact equality, so the lists checked depend on the exact doubles the
     * context stores, in list order.
     */
    static List<Double> delays(ContextManager context) {
        return context.getListSnapshot().stream().map(SnapshotModel::getDelaySec).collect(Collectors.toList());
    }

    @Test
    void snapshotsAreAppendedNamedByTheirIdsWithTheirDelays() {
        // Expects each frame named "<id>.png" and the total to be the plain sum 1.0 + 0.5 + 2.0 =
        // 3.5, within 1e-9.
        ContextManager context = frames(1.0, 0.5, 2.0);
        assertEquals(List.of("0.png", "1.png", "2.png"),
                context.getListSnapshot().stream().map(SnapshotModel::getSnapshotName).collect(Collectors.toList()));
        assertEquals(3.5, context.getTotalDelayInSecond(), 1e-9);
    }

    @Test
    void framesAreSelectedByClickShiftArrowsAndCtrl() {
        // Expected trace over six frames: click 2 gives [2]; Shift-click 4 gives [2, 3, 4]; back
        // with Shift grows the block to start at 1; forward without Shift moves the whole
        // four-frame block one step to [2..5]; with Ctrl, back and forward jump to the first and
        // last frame alone.
        ContextManager context = frames(1, 1, 1, 1, 1, 1);
        context.setCurrentIndexCell(2);
        assertEquals(List.of(2), context.getIndexesSelectedCells());
        context.setShiftStatePressed(true);
        context.setCurrentIndexCell(4);
        assertEquals(List.of(2, 3, 4), context.getIndexesSelectedCells());
        context.backSwitch();
        assertEquals(List.of(1, 2, 3, 4), context.getIndexesSelectedCells());
        context.setShiftStatePressed(false);
        context.forwardSwitch();
        assertEquals(List.of(2, 3, 4, 5), context.getIndexesSelectedCells());
        // the block stops at the last frame
        context.forwardSwitch();
        assertEquals(List.of(2, 3, 4, 5), context.getIndexesSelectedCells());

        context.setCtrlStatePressed(true);
        context.backSwitch();
        assertEquals(List.of(0), context.getIndexesSelectedCells());
        context.forwardSwitch();
        assertEquals(List.of(5), context.getIndexesSelectedCells());
    }

    @Test
    void shiftClicksBeforeOrInsideTheSelectionSelectEachFrameOnce() {
        // A Shift-click at 1 after a range 3..5 must give 1..5 with each index once, not a new
        // range joined to the old one; a Shift-click at 4 inside that range must leave it as it
        // is.
        ContextManager context = frames(1, 1, 1, 1, 1, 1);
        context.setCurrentIndexCell(3);
        context.setShiftStatePressed(true);
        context.setCurrentIndexCell(5);
        context.setCurrentIndexCell(1);
        assertEquals(List.of(1, 2, 3, 4, 5), context.getIndexesSelectedCells());
        context.setCurrentIndexCell(4);
        assertEquals(List.of(1, 2, 3, 4, 5), context.getIndexesSelectedCells());
    }

    @Test
    void pastedFramesGoAfterTheSelectionAndAreRenumbered() throws Exception {
        // Expected trace: frames 0 and 1 (0.1, 0.2) are copied, frame 2 is clicked, and the paste
        // goes in after it, giving 0.1, 0.2, 0.3, 0.1, 0.2, 0.4; seq ids are rewritten to 0..5 and
        // the selection stays on frame 2.
        ContextManager context = frames(0.1, 0.2, 0.3, 0.4);
        onFx(() -> {
            context.setCurrentIndexCell(0);
            context.setShiftStatePressed(true);
            context.setCurrentIndexCell(1);
            context.copyObject();
            context.setShiftStatePressed(false);
            context.setCurrentIndexCell(2);
            context.insertCopyObjects();
            return null;
        });

        assertEquals(List.of(0.1, 0.2, 0.3, 0.1, 0.2, 0.4), delays(context));
        assertEquals(List.of(0, 1, 2, 3, 4, 5),
                context.getListSnapshot().stream().map(SnapshotModel::getSeqId).collect(Collectors.toList()));
        assertEquals(List.of(2), context.getIndexesSelectedCells());
    }

    @Test
    void eachPasteAddsFramesOfItsOwnAndTheTimelineShowsEveryFrame() throws Exception {
        // Frame 0 (0.1) is pasted after itself twice, giving 0.1, 0.1, 0.1, 0.2, 0.3; setting
        // index 1 to 3.3 must change only that frame, which holds only if each paste made frames
        // of its own, and the timeline must then show all five.
        ContextManager context = frames();
        TimelineController timeline = timeline(context, 0.1, 0.2, 0.3);
        List<Throwable> fxErrors = new CopyOnWriteArrayList<>();
        // The FX thread's uncaught-exception handler is swapped for one that collects into
        // fxErrors while the pastes run; the old handler is returned and put back at the start of
        // the next job, and fxErrors must still be empty at the end.
        Thread.UncaughtExceptionHandler handler = onFx(() -> {
            Thread.UncaughtExceptionHandler fxHandler = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> fxErrors.add(e));
            context.setCurrentIndexCell(0);
            context.copyObject();
            context.insertCopyObjects();
            context.setCurrentIndexCell(0);
            context.insertCopyObjects();
            return fxHandler;
        });
        onFx(() -> {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
            context.changeDelayData(new ArrayList<>(List.of(1)), 3.3);
            return null;
        });

        assertEquals(List.of(0.1, 3.3, 0.1, 0.2, 0.3), delays(context));
        // The timeline's cell count is read on the FX thread, after the queued work from the
        // pastes has run.
        assertEquals(5, (int) onFx(() -> timeline.snapshotTimelineHBox.getChildren().size()));
        assertEquals(List.of(), fxErrors);
    }

    @Test
    void deletingRemovesTheSelectedFramesAndTheirImageFiles(@TempDir Path dir) throws Exception {
        // Frames 1 and 2 are selected and deleted; expected are delays 0.1, 0.4, selection [1],
        // and only 1.png and 2.png gone from the folder.
        ContextManager context = frames(0.1, 0.2, 0.3, 0.4);
        // directorySnapshot belongs to the shared ProjectLoaderManager instance, so it is pointed
        // at this test's folder and set back to new File("") at the end.
        ProjectLoaderManager.getInstance().directorySnapshot = dir.toFile();
        for (String name : List.of("0.png", "1.png", "2.png", "3.png")) {
            Files.createFile(dir.resolve(name));
        }
        context.setCurrentIndexCell(1);
        context.setShiftStatePressed(true);
        context.setCurrentIndexCell(2);
        context.setShiftStatePressed(false);

        context.deleteSelectedSnapshot();

        assertEquals(List.of(0.1, 0.4), delays(context));
        assertEquals(List.of(1), context.getIndexesSelectedCells());
        assertTrue(Files.exists(dir.resolve("0.png")) && Files.exists(dir.resolve("3.png")));
        assertFalse(Files.exists(dir.resolve("1.png")) || Files.exists(dir.resolve("2.png")));
        ProjectLoaderManager.getInstance().directorySnapshot = new File("");
    }

    @Test
    void delaysChangeByTheButtonsTheFieldTheAverageAndThePercentSlider() throws Exception {
        // Expected trace on three frames of 1.0 with frame 0 selected: plus gives 1.1, minus twice
        // gives 0.9, then 2.5 typed with Enter sets 2.5; frames 1 and 2 are then set to 0.7
        // through the average field and the slider at 200 % doubles them to 1.4.
        ContextManager context = frames(1.0, 1.0, 1.0);
        // Button.fire runs the action handler at once on the FX thread, so the delay has changed
        // by the time onFx returns.
        FunctionalViewController view = onFx(() -> {
            FunctionalViewController v = new FunctionalViewController();
            v.setContext(context);
            context.setCurrentIndexCell(0);
            v.plusDelayButton.fire();
            return v;
        });
        assertEquals(List.of(1.1, 1.0, 1.0), delays(context));
        onFx(() -> {
            view.minusDelayButton.fire();
            view.minusDelayButton.fire();
            return null;
        });
        assertEquals(List.of(0.9, 1.0, 1.0), delays(context));
        onFx(() -> {
            view.changeDelayTextField.setText("2.5");
            // The Enter key event is fired at the field itself, as a typed Enter would reach it.
            view.changeDelayTextField.fireEvent(enter());
            return null;
        });
        assertEquals(List.of(2.5, 1.0, 1.0), delays(context));

        onFx(() -> {
            context.setCurrentIndexCell(1);
            context.setShiftStatePressed(true);
            context.setCurrentIndexCell(2);
            view.averageDelayTextField.setText("0.7");
            view.averageDelayTextField.fireEvent(enter());
            // the slider scales the delays the selection had when it was made
            context.setCurrentIndexCell(2);
            view.percentDelay.setValue(200);
            return null;
        });
        assertEquals(List.of(2.5, 1.4, 1.4), delays(context));
        // playing stays refused: the program is never activated
        assertNotEquals(PreferencesManager.StateProgram.ACTIVATE, view.stateProgram);
    }

    @Test
    void recordingDuringPlaybackIsRefusedWithoutALicenceAsPlayIs() throws Exception {
        // A one-frame context joined to the functional view; starting a recording on track 0 is
        // expected to raise the same licence alert that playing raises.
        ContextManager context = frames(1.0);
        onFx(() -> {
            new FunctionalViewController().setContext(context);
            return null;
        });
        // Posted with runLater instead of onFx so the test thread stays free to find and close the
        // alert the call is expected to raise.
        Platform.runLater(() -> context.recordStartEvent(0));
        // closeAlert presses OK on the open alert within 3 s and returns its text, which must be
        // the licence prompt from the shared bundle.
        assertEquals(JigHostUiControllerTest.texts.getString("enter_key_licence"), JigHostUiControllerTest.closeAlert(3000));
        // the track's stop button, with no preview run
        onFx(() -> {
            context.recordStopEvent(0);
            return null;
        });
    }

    /**
     * A KEY_PRESSED Enter with no character, text or modifier keys held.
     */
    private static KeyEvent enter() {
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false);
    }

    @Test
    void aFrameChangedOnDiskIsReloaded() throws Exception {
        // Each folder-watch test uses its own subfolder of the shared watched directory.
        Path dir = Files.createDirectories(watchedFolders.resolve("changed"));
        ContextManager context = frames(1.0, 1.0);
        List<SnapshotModel> modified = new ArrayList<>();
        context.addFileChangedListener(modified::add);
        // 1.png is written at 32×24 before the monitor starts, so a reload can be told from the
        // 64-pixel frames already in memory.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("1.png").toFile());

        FolderMonitor.getInstance().startMonitorFolder(dir.toString());
        // many changes first (each save rewrites every frame): the monitor keeps watching
        for (int i = 0; i < 200; i++) {
            Files.writeString(dir.resolve("other.txt"), "" + i);
            Thread.sleep(10);
        }
        // then one as an editor saves it
        for (int i = 0; i < 100 && modified.isEmpty(); i++) {
            if (i % 10 == 0) {
                ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("1.png").toFile());
            }
            Thread.sleep(100);
            // An empty job waits until everything queued on the FX thread before it has run, so a
            // reload posted with runLater is visible to the next check.
            onFx(() -> null);
        }

        // File 1.png maps to the frame whose id is 1; it must be the first reported, and only its
        // image must change width.
        assertEquals(List.of(context.getListSnapshot().get(1)), modified.subList(0, 1));
        assertEquals(32, context.getListSnapshot().get(1).getSnapshotImage().getWidth());
        assertEquals(64, context.getListSnapshot().get(0).getSnapshotImage().getWidth());
    }

    @Test
    void aStoppedMonitorStartsAgainAndSeesAFileThatComesRightAfterAnother() throws Exception {
        Path dir = Files.createDirectories(watchedFolders.resolve("again"));
        Path outside = Files.createDirectories(watchedFolders.resolve("outside"));
        // 40 frames with ids 0..39, one for each file the loop below moves into the folder.
        double[] delays = new double[40];
        Arrays.fill(delays, 1.0);
        ContextManager context = frames(delays);
        // A concurrent set lets notifications from another thread be added while the test thread
        // reads its size; repeated reports for one frame count once.
        Set<SnapshotModel> modified = ConcurrentHashMap.newKeySet();
        context.addFileChangedListener(modified::add);

        FolderMonitor.getInstance().startMonitorFolder(dir.toString());
        FolderMonitor.getInstance().stopMonitorFolder();
        // join waits up to 5 s for the stopped monitor to end before it is started on the same
        // folder again.
        FolderMonitor.getInstance().join(5000);
        FolderMonitor.getInstance().startMonitorFolder(dir.toString());
        // Gives the restarted monitor half a second before the first change arrives.
        Thread.sleep(500);
        // each frame's file comes (whole, by a move) a moment after another change
        for (int i = 0; i < delays.length; i++) {
            // Each picture is written outside the watched folder and then moved in atomically, so
            // it never appears half-written; other.txt changes 0 to 3 ms before it (i % 4).
            Path picture = outside.resolve(i + ".png");
            ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", picture.toFile());
            Files.writeString(dir.resolve("other.txt"), "" + i);
            Thread.sleep(i % 4);
            Files.move(picture, dir.resolve(i + ".png"), StandardCopyOption.ATOMIC_MOVE);
            Thread.sleep(20);
        }
        // Waits up to about 5 s for all 40 frames to have been reported.
        for (int i = 0; i < 50 && modified.size() < delays.length; i++) {
            Thread.sleep(100);
            onFx(() -> null);
        }

        assertEquals(delays.length, modified.size());
    }

    @Test
    void aFrameEditedInTheEditorChangesInTheTimelineAndThePreview() throws Exception {
        // The test only runs when some directory on the PATH holds an executable of the name
        // checked.
        assumeTrue(Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).anyMatch(d -> Files.isExecutable(Paths.get(d, "mspaint.exe"))),
                "the image editor stand-in is on the PATH (-Pstandins)");
        Path dir = Files.createDirectories(watchedFolders.resolve("edited"));
        ContextManager context = frames();
        // Three black frames of 1.0 joined to a timeline, with the functional view joined to the
        // same context.
        TimelineController timeline = timeline(context, 1.0, 1.0, 1.0);
        FunctionalViewController view = onFx(() -> {
            FunctionalViewController v = new FunctionalViewController();
            v.setContext(context);
            return v;
        });
        ProjectLoaderManager.getInstance().directorySnapshot = dir.toFile();
        FolderMonitor.getInstance().startMonitorFolder(dir.toString());
        try {
            // after a delete, the frame in position 1 is 2.png
            onFx(() -> {
                context.setCurrentIndexCell(1);
                context.deleteSelectedSnapshot();
                view.startEditImage();
                return null;
            });
            SnapshotModel edited = context.getListSnapshot().get(1);
            // Polls for up to about 10 s until the edited frame's corner pixel reads opaque white,
            // reading the image on the FX thread each time.
            for (int i = 0; i < 100 && onFx(() -> edited.getSnapshotImage().getPixelReader().getArgb(0, 0)) != 0xFFFFFFFF; i++) {
                Thread.sleep(100);
            }
            assertEquals(0xFFFFFFFF, (int) onFx(() -> edited.getSnapshotImage().getPixelReader().getArgb(0, 0)), "colours inverted");
            // Each timeline cell is a VBox whose second child is the frame's ImageView: the
            // untouched frame stays black and the edited one turns white.
            assertEquals(List.of(0xFF000000, 0xFFFFFFFF), onFx(() -> timeline.snapshotTimelineHBox.getChildren().stream()
                    .map(cell -> ((ImageView) ((VBox) cell).getChildren().get(1)).getImage().getPixelReader().getArgb(0, 0))
                    .collect(Collectors.toList())));
            // The preview must show the very Image object the frame now holds, not a copy.
            assertSame(edited.getSnapshotImage(), view.previewSnapshotImageView.getImage());
        } finally {
            ProjectLoaderManager.getInstance().directorySnapshot = new File("");
        }
    }
}
