package tech.lanvatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static tech.lanvatec.ContextManagerTest.onFx;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDriver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The studio's camera view with the generated-frames webcam stand-in (on the test classpath with
 * -Pstandins) and the shutter sound it loads from the working directory (made with ffmpeg).
 */
@Timeout(value = 1, unit = TimeUnit.MINUTES)
class CameraViewControllerTest {

    @Test
    void aSnapshotAfterADeleteTakesAnIdNoFrameHolds(@TempDir Path dir) throws Exception {
        Class<?> standIn;
        try {
            standIn = Class.forName("standins.GeneratedWebcamDriver");
        } catch (ClassNotFoundException e) {
            standIn = null;
        }
        assumeTrue(standIn != null, "the webcam stand-in is on the test classpath with -Pstandins");
        Webcam.setDriver((WebcamDriver) standIn.getDeclaredConstructor().newInstance());
        AudioTestSupport.startFxOrSkip();
        ContextManager context = ContextManagerTest.frames(1.0, 1.0, 1.0);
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
                onFx(() -> {
                    context.setCurrentIndexCell(1);
                    context.deleteSelectedSnapshot();
                    camera.takeSnapshotAndSet();
                    return null;
                });
                assertEquals(List.of(0, 2, 3), context.getListSnapshot().stream().map(SnapshotModel::getSeqId).collect(Collectors.toList()));
                assertEquals(1280, context.getListSnapshot().get(2).getSnapshotImage().getWidth());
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

        // a file that is no image fails to load, so the load handler adds no frame
        Path notAnImage = Files.writeString(dir.resolve("notes.png"), "not a picture");
        assertThrows(RuntimeException.class, () -> Utils.getInstance().loadImage(notAnImage));
    }
}
