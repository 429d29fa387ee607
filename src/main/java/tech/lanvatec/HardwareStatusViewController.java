/*
 * Shows one device's hardware status as a short text and a chip icon. The constructor loads its
 * FXML layout with this object as both root and controller, subscribes to SystemManager status
 * updates, and starts with blank text and a hidden icon. Each update for the watched device is
 * passed to the JavaFX thread, where the status value picks the text and icon. Updates for other
 * devices are ignored.
 */
package tech.lanvatec;

import ValtaTo.SystemManager;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class HardwareStatusViewController extends HBox implements SystemManager.HardwareStatusSubscriber {

    SystemManager.HardwareDevice targetDevice;

    public Label hardwareName;
    public Label statusText;
    public ImageView statusImage;

    private Image waitIcon;
    private Image hwOkIcon;
    private Image hwNotAvailableIcon;
    private Image hwDamagedIcon;

    HardwareStatusViewController(SystemManager.HardwareDevice targetDevice, String deviceName) {

        // Setting this object as both root and controller makes the loader inject hardwareName,
        // statusText and statusImage; they are null until load returns.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("HardwareStatusView.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        this.targetDevice = targetDevice;

        // Subscribing happens only after load, so a status update never finds the injected
        // controls still unset.
        SystemManager.getInstance().addHwListener( this);

        hardwareName.setText(deviceName + ": ");

        waitIcon = new Image(Main.class.getResourceAsStream("images/loader.gif"));

        hwOkIcon = new Image(Main.class.getResourceAsStream("images/chip_ok_icon.png"));

        hwNotAvailableIcon = new Image(Main.class.getResourceAsStream("images/chip_failed_icon.png"));

        hwDamagedIcon = new Image(Main.class.getResourceAsStream("images/chip_damaged_icon.png"));

        // Nothing is shown next to the name until the first status arrives for this device.
        statusImage.setVisible(false);
        statusText.setText("");
    }

    @Override
    public void hardwareDeviceStatusUpdated(SystemManager.HardwareDevice device, SystemManager.HardwareStatus status) {
        // Compared by reference with the device given to the constructor.
        if (targetDevice == device) {

            // Label and image changes are queued to the JavaFX application thread rather than made
            // on the caller's thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    switch (status) {
                        // An absent device gets a text but no icon, unlike the three fault and ok
                        // cases below.
                        case NOT_PRESENT: {
                            statusText.setText("not present, ignore");
                            statusImage.setVisible(false);
                            break;
                        }
                        case WORKS_PROPERLY:
                        {
                            statusText.setText("ok");
                            statusImage.setImage(hwOkIcon);
                            statusImage.setVisible(true);
                            break;
                        }
                        case NOT_AVAILABLE:
                        {
                            statusText.setText("failed");
                            statusImage.setImage(hwNotAvailableIcon);
                            statusImage.setVisible(true);
                            break;
                        }
                        case WRONG_MEASUREMENTS:
                        {
                            statusText.setText("damaged");
                            statusImage.setImage(hwDamagedIcon);
                            statusImage.setVisible(true);
                            break;
                        }

                        // Any status not listed above blanks the text and hides the icon.
                        default: {
                            statusText.setText("");
                            statusImage.setVisible(false);
                        }

                    }
                }
            });
        }
    }
}
