package tech.lanvatec;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamResolution;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

/**
 * Live view of one webcam: the task opens the camera, publishes every frame as the service
 * value until it is cancelled (or the camera is closed), then closes the camera.
 */
public class WebCamService extends Service<Image> {
    private final Webcam cam;
    private final WebcamResolution resolution;
    private Logger logger = Logger.getLogger("MainLogger");

    public WebCamService(Webcam cam, WebcamResolution resolution) {
        this.cam = cam;
        this.resolution = resolution;
    }

    @Override
    protected Task<Image> createTask() {
        return new Task<Image>() {
            @Override
            protected Image call() throws Exception {
                // The view size can only be changed while the camera is closed. A size the driver
                // doesn't list is requested as a custom one.
                if (!cam.isOpen()) {
                    Dimension size = resolution.getSize();
                    if (!Arrays.asList(cam.getViewSizes()).contains(size)) {
                        cam.setCustomViewSizes(size);
                    }
                    cam.setViewSize(size);
                }
                cam.open();
                try {
                    while (!isCancelled() && cam.isOpen()) {
                        BufferedImage frame = cam.getImage();
                        if (frame != null) {
                            updateValue(SwingFXUtils.toFXImage(frame, null));
                        }
                    }
                } finally {
                    cam.close();
                }
                return null;
            }
        };
    }

    @Override
    protected void failed() {
        logger.log(Level.WARNING, "Camera " + cam.getName() + " stopped", getException());
    }
}
