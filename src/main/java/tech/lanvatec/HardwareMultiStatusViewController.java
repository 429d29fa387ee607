/*
 * Shows a labelled strip of numbered ok/fail icons, one per health flag of a single jig device.
 * The constructor loads its FXML layout with this object as both root and controller, then
 * subscribes to SystemManager. Each health update for the watched device is passed to the JavaFX
 * thread, which rebuilds the whole strip from the given array.
 */
package tech.lanvatec;

import ValtaTo.SystemManager;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class HardwareMultiStatusViewController extends HBox implements SystemManager.JIGHardwareHealthSubscriber {

    SystemManager.HardwareDevice targetDevice;

    public Label hardwareName;

    public HBox healthItems;

    private Image hwOkIcon;
    private Image hwFailedIcon;


    HardwareMultiStatusViewController(SystemManager.HardwareDevice targetDevice,
                                  String deviceName) {

        // Setting this object as both root and controller makes the loader inject hardwareName and
        // healthItems into it; they stay null until load returns.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("HardwareMultiStatusView.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // The IOException is rethrown unchecked, so the constructor needs no throws clause.
            throw new RuntimeException(exception);
        }

        this.targetDevice = targetDevice;

        SystemManager.getInstance().addJigHwListener(this);

        hardwareName.setText(deviceName + ": ");

        hwOkIcon = new Image(Main.class.getResourceAsStream("images/ok_icon.png"));

        hwFailedIcon = new Image(Main.class.getResourceAsStream("images/fail_icon.png"));

    }

    @Override
    public void jigHardwareHealthUpdated(SystemManager.HardwareDevice jigCheckDevice, boolean[] health) {

        // Compared by reference; health reports for any other device are ignored.
        if (jigCheckDevice == targetDevice ) {

            Platform.runLater(new Runnable() {
                @Override
                public void run() {

                    // Clearing first means a shorter array leaves no stale columns, and an empty
                    // array leaves the strip empty.
                    healthItems.getChildren().clear();
                    for (int i = 0; i < health.length; i++) {
                        VBox vbox = new VBox();
                        vbox.setAlignment(Pos.CENTER);
                        // Columns are numbered from 1, so health[0] appears under the label "1".
                        Label indexLabel = new Label(String.valueOf(i + 1));
                        indexLabel.setStyle("-fx-font-size: 12");
                        vbox.getChildren().add(indexLabel);

                        ImageView img = new ImageView();

                        img.setFitWidth(15);
                        img.setFitHeight(15);

                        if (health[i]) {
                            img.setImage(hwOkIcon);
                        } else {
                            img.setImage(hwFailedIcon);
                        }
                        vbox.getChildren().add(img);
                        healthItems.getChildren().add(vbox);
                    }
                }
            });
        }
    }
}
