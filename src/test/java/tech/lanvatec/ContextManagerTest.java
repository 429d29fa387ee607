package tech.lanvatec;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The studio's frame jobs as the views call them: frames added as a snapshot adds them,
 * selection by click, Shift, arrows and Ctrl, copy and paste, delete, delay edits through the
 * functional view, and a frame reloaded when its file changes. Needs the JavaFX toolkit.
 */
@Timeout(value = 1, unit = TimeUnit.MINUTES)
class ContextManagerTest {

    @BeforeAll
    static void fx() {
        AudioTestSupport.startFxOrSkip();
    }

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
        ContextManager context = new ContextManager();
        for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
            context.setAudioManager(i, new AudioManager(i));
        }
        for (double delay : delays) {
            SnapshotModel frame = new SnapshotModel();
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            frame.setSnapshot(SwingFXUtils.toFXImage(image, null), context.getListSnapshot().size(), delay);
            context.addDataToList(frame);
        }
        return context;
    }

    static List<Double> delays(ContextManager context) {
        return context.getListSnapshot().stream().map(SnapshotModel::getDelayMs).collect(Collectors.toList());
    }

    @Test
    void snapshotsAreAppendedNamedByTheirIdsWithTheirDelays() {
        ContextManager context = frames(1.0, 0.5, 2.0);
        assertEquals(List.of("0.png", "1.png", "2.png"),
                context.getListSnapshot().stream().map(SnapshotModel::getSnapshotName).collect(Collectors.toList()));
        assertEquals(3.5, context.getTotalDelayInSecond(), 1e-9);
    }

    @Test
    void framesAreSelectedByClickShiftArrowsAndCtrl() {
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
    void pastedFramesGoAfterTheSelectionAndAreRenumbered() throws Exception {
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
    void deletingRemovesTheSelectedFramesAndTheirImageFiles(@TempDir Path dir) throws Exception {
        ContextManager context = frames(0.1, 0.2, 0.3, 0.4);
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
        ContextManager context = frames(1.0, 1.0, 1.0);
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

    private static KeyEvent enter() {
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false);
    }

    @Test
    void aFrameChangedOnDiskIsReloaded(@TempDir Path dir) throws Exception {
        ContextManager context = frames(1.0, 1.0);
        List<SnapshotModel> modified = new ArrayList<>();
        context.addFileChangedListener(modified::add);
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
            onFx(() -> null);
        }

        assertEquals(List.of(context.getListSnapshot().get(1)), modified.subList(0, 1));
        assertEquals(32, context.getListSnapshot().get(1).getSnapshotImage().getWidth());
        assertEquals(64, context.getListSnapshot().get(0).getSnapshotImage().getWidth());
        FolderMonitor.getInstance().stopMonitorFolder();
    }
}
