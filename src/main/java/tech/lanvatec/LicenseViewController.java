/*
 * Loads License_View.fxml when constructed, with this object as both root and controller; it holds
 * no other state or behaviour.
 */
package tech.lanvatec;

import java.io.IOException;

import javafx.fxml.FXMLLoader;

public class LicenseViewController {

    private void loadFxml() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("License_View.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public LicenseViewController() {
        loadFxml();

    }
}
