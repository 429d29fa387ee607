package tech.lanvatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static tech.lanvatec.ContextManagerTest.onFx;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDiscoverySupport;
import com.github.sarxos.webcam.WebcamDriver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The studio's camera view with the generated-frames webcam stand-in (on the test classpath with
 * -Pstandins) and the shutter sound it loads from the working directory (made with ffmpeg).
 */
@Timeout(value = 1, unit = TimeUnit.MINUTES)
class CameraViewControllerTest {

    /** The generated-frames webcam stand-in; without -Pstandins the test is skipped. */
    private static WebcamDriver standInDriver() throws Exception {
        Class<?> standIn;
        try {
            standIn = Class.forName("standins.GeneratedWebcamDriver");
        } catch (ClassNotFoundException e) {
            standIn = null;
        }
        assumeTrue(standIn != null, "the webcam stand-in is on the test classpath with -Pstandins");
        return (WebcamDriver) standIn.getDeclaredConstructor().newInstance();
    }

    interface CameraSteps { void run(CameraViewController camera) throws Exception; }

    /** Runs the steps on a camera view of the context once its camera shows a picture, then stops it. */
    private static void withCamera(WebcamDriver driver, ContextManager context, CameraSteps steps) throws Exception {
        Webcam.setDriver(driver);
        Path sound = Paths.get("take_snapshot.mp3").toAbsolutePath();
        boolean madeSound = !Files.exists(sound);
        try {
            if (madeSound) {
                AudioTestSupport.ffmpeg("-y", "-f", "lavfi", "-i", "anullsrc=r=44100:cl=mono", "-t", "0.3", sound.toString());
            }
            CameraViewController camera = onFx(() -> new CameraViewController());
            camera.setContext(context);
            try {
                // the cameras are first listed after 3 s, and the last one opens
                for (int i = 0; i < 200 && onFx(() -> camera.cameraImageView.getImage() == null); i++) {
                    Thread.sleep(50);
                }
                steps.run(camera);
            } finally {
                onFx(() -> {
                    camera.stopAll();
                    return null;
                });
            }
        } finally {
            if (madeSound) {
                Files.deleteIfExists(sound);
            }
        }
    }

    @Test
    void aSnapshotAfterADeleteTakesAnIdNoFrameHolds(@TempDir Path dir) throws Exception {
        WebcamDriver driver = standInDriver();
        AudioTestSupport.startFxOrSkip();
        ContextManager context = ContextManagerTest.frames(1.0, 1.0, 1.0);
        withCamera(driver, context, camera -> {
            onFx(() -> {
                context.setCurrentIndexCell(1);
                context.deleteSelectedSnapshot();
                camera.takeSnapshotAndSet();
                return null;
            });
            assertEquals(List.of(0, 2, 3), context.getListSnapshot().stream().map(SnapshotModel::getSeqId).collect(Collectors.toList()));
            assertEquals(1280, context.getListSnapshot().get(2).getSnapshotImage().getWidth());
        });

        // a file that is no image fails to load, so the load handler adds no frame
        Path notAnImage = Files.writeString(dir.resolve("notes.png"), "not a picture");
        assertThrows(RuntimeException.class, () -> Utils.getInstance().loadImage(notAnImage));
    }

    /** The stand-in's cameras, of which the test plugs in one; looked for every 200 ms. */
    static class PluggedCameraDriver implements WebcamDriver, WebcamDiscoverySupport {
        final List<WebcamDevice> cameras;
        volatile List<WebcamDevice> plugged;

        PluggedCameraDriver(WebcamDriver standIn) {
            cameras = standIn.getDevices();
            plugged = List.of(cameras.get(0));
        }

        public List<WebcamDevice> getDevices() {
            return plugged;
        }

        public boolean isThreadSafe() {
            return true;
        }

        public long getScanInterval() {
            return 200;
        }

        public boolean isScanPossible() {
            return true;
        }
    }

    private static void click(javafx.scene.Node node) {
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null));
    }

    @Test
    void aQuicklyRestartedTimeLapseTakesOneFramePerTickAndAnotherCameraInTheSamePlaceOpens() throws Exception {
        PluggedCameraDriver driver = new PluggedCameraDriver(standInDriver());
        AudioTestSupport.startFxOrSkip();
        ContextManager context = ContextManagerTest.frames(1.0);
        withCamera(driver, context, camera -> {
            // start, then stop and start again within the second (the spinner's 1.0 s)
            onFx(() -> {
                click(camera.timeLapseImageView);
                return null;
            });
            Thread.sleep(200);
            long[] restartedAt = new long[1];
            int before = onFx(() -> {
                click(camera.timeLapseImageView);
                click(camera.timeLapseImageView);
                restartedAt[0] = System.nanoTime();
                return context.getListSnapshot().size();
            });
            Thread.sleep(2500);
            long seconds = onFx(() -> {
                click(camera.timeLapseImageView);
                return (System.nanoTime() - restartedAt[0]) / 1_000_000_000L;
            });
            Thread.sleep(300);
            int taken = onFx(() -> context.getListSnapshot().size()) - before;
            // one at the start and one at each full second
            assertTrue(taken >= 1 && taken <= seconds + 1, taken + " frames in " + seconds + " s");

            // the open camera is unplugged and another one takes its place in the list
            assertEquals("Stand-in camera 1", camera.webCam.getName());
            driver.plugged = List.of(driver.cameras.get(1));
            for (int i = 0; i < 100 && !onFx(() -> camera.webCam.getName()).equals("Stand-in camera 2"); i++) {
                Thread.sleep(50);
            }
            assertEquals("Stand-in camera 2", onFx(() -> camera.webCam.getName()));
        });
    }
}
