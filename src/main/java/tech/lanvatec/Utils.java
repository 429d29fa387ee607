/*
 * Static helpers for a JavaFX front end: a text filter that keeps a text area under a size cap by
 * dropping its oldest characters, a timer that keeps trying to open a serial port through the
 * relay while nothing is connected, and small image and dialog helpers. Every connect timer shares
 * the static port index and preferred port name, so setting up a new timer overwrites the
 * preferred port the others see. Only loadImage needs an instance, which getInstance provides.
 */
package tech.lanvatec;

import ValtaTo.ControllerManager;
import ValtaTo.NetworkToSerialRelay;
import ValtaTo.SystemManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class Utils {

    /**
     * Returns a filter that passes unchanged any change that adds no text, or whose result stays
     * within 10,000,000 characters; trimming casts the control to TextArea, so the filter only
     * trims text areas.
     */
    public static <T> TextFormatter<T> createTextFormatter() {
        new SimpleIntegerProperty(1);

        TextFormatter<T> t = new TextFormatter<T>(c -> {
            if (c.isAdded()) {
                final double maxByteSize = 10000000;
                // The limit is compared with the character count the text would have after the
                // change.
                if (c.getControlNewText().length() <= maxByteSize) {
                    return c;
                }

                // text too long: drop as many characters from the start as were added
                TextArea ta = (TextArea) c.getControl();
                // If the area holds fewer characters than were added, the whole old text is
                // cleared rather than a range past its end. For example, 10,000,000 characters
                // plus a 20-character paste removes the first 20.
                int end = 0;
                if (ta.getLength() > c.getText().length()) {
                    end = c.getText().length();
                } else {
                    end = ta.getLength();
                }
                ta.replaceText(0, end,
                        "");
                // After the removal, the change's range is moved to the new end of the text, so
                // the added text is appended there whatever the caret or selection was.
                c.setRange(ta.getLength(), ta.getLength());
                return c;
            }
            return c;
        });

        return t;
    }

    private static Logger logger;
    private static int nextSerialIndex;
    private static String prefferedPortName;

    static {
        logger = Logger.getLogger("CoreLogger");
        nextSerialIndex = 0;
        prefferedPortName = null;
    }

    public static Timer setupAutomaticSerialConnectTimer(
            NetworkToSerialRelay netToSerialRelay, String prefferedPort, Integer reconnectPeriod) {

        Timer serialPortSearchTimer = new Timer();
        // Kept in a static field, so it is tried on the first run that finds nothing connected, by
        // whichever timer gets there first.
        prefferedPortName = prefferedPort;
        TimerTask serialPortSearchTask = new TimerTask() {
            @Override
            public void run() {
                // only search while neither the system nor the controller is connected
                if (!SystemManager.getInstance().isConnected() && !ControllerManager.getInstance().isControllerConnected()) {
                    // With no preferred port, each run tries the next listed port in turn, and the
                    // index wraps when the list has shrunk. For example, with ports A and B,
                    // successive runs try A, then B, then A again.
                    if (prefferedPortName == null) {
                        String[] serialPorts = netToSerialRelay.getAvailableSerialPorts();
                        if (nextSerialIndex >= serialPorts.length) {
                            nextSerialIndex = 0;
                        }
                        if (serialPorts.length > 0) {
                            String portName = serialPorts[nextSerialIndex];
                            String serialPortsStr = "";
                            for (String port : serialPorts) {
                                serialPortsStr += port + " ";
                            }
                            logger.info("Available ports: " + serialPortsStr + ", try to connect to " + portName);
                            netToSerialRelay.openPort(portName);
                            // The index advances whether or not opening succeeded; the next
                            // attempt happens only if a later run still finds nothing connected.
                            nextSerialIndex++;
                        } else {
                            logger.info("No serial ports available");
                        }
                    } else {
                        logger.info("Try to connect to preffered port: " + prefferedPortName);
                        netToSerialRelay.openPort(prefferedPortName);
                        // Cleared so a preferred port that failed is not retried; later runs fall
                        // back to scanning the available ports.
                        prefferedPortName = null;
                    }
                }
            }
        };
        serialPortSearchTimer = new Timer();
        // The first run is immediate, then one every reconnectPeriod milliseconds, 1500 by
        // default. The returned timer must be cancelled to stop the searches, because its thread
        // is not a daemon.
        serialPortSearchTimer.schedule(serialPortSearchTask, 0, (reconnectPeriod == null) ? 1500 : reconnectPeriod);

        return serialPortSearchTimer;
    }

    private static Utils instance = null;
    /**
     * Created on the first call and reused by every later call.
     */
    public static Utils getInstance() {
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }

    /**
     * Puts the image from the resource path (relative to Main, e.g. "images/play.png") into the
     * view and fits the view to the given size.
     */
    public static void settingImageView(ImageView imageView, String pathToImage, int width, int height) {
        Image image = new Image(Main.class.getResourceAsStream(pathToImage));
        imageView.setImage(image);
        imageView.setFitWidth(width);
        imageView.setFitHeight(height);
    }

    /**
     * Shows the alert and waits for the user; true only when OK is pressed.
     */
    public static boolean showErrorWithButton(String title, String header, String content, Alert.AlertType type) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);

        // Blocks until the dialog closes; closing it or pressing any button other than OK yields
        // false.
        Optional<ButtonType> option = alert.showAndWait();
        return option.isPresent() && option.get() == ButtonType.OK;
    }

    /**
     * The file is read whole before decoding, so it is not held open while an editor may still be
     * writing it. Throws when the file can't be read or isn't an image (yet).
     */
    public Image loadImage(Path path) {
        try {
            byte[] data = Files.readAllBytes(path);
            // An image built from an in-memory stream is decoded at once, so its error flag can be
            // checked right after.
            Image image = new Image(new ByteArrayInputStream(data));
            if (image.isError()) {
                throw new IllegalArgumentException("Can't decode image " + path, image.getException());
            }
            return image;
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read image " + path, e);
        }
    }
}
