/*
 * Controls a settings window loaded from FXML with two sections: Wi-Fi credentials handled through
 * a WifiSettingsManager, and serial port selection through the NetworkToSerialRelay singleton.
 * initialize localizes the labels and wires the button actions. It also asks the manager for the
 * current SSID and password; the answer arrives through authSettingsChanged, which fills the text
 * fields on the FX thread. A background timer refreshes the port list every 500 ms, and the
 * connect and disconnect buttons open or close the selected port through the relay.
 */
package tech.lanvatec;

import ValtaTo.ConnectionsManager;
import ValtaTo.NetworkToSerialRelay;
import ValtaTo.WifiSettingsListener;
import ValtaTo.WifiSettingsManager;

import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class ToolSettingsWindow implements WifiSettingsListener {
    public interface SerialPortConnectRequest {
        void serialPortSelected(String portName);
    }

    public Label serialPortSetting;
    public ComboBox serialPortsComboBox;
    public Button connectButton;
    public Button disconnectButton;
    private ResourceBundle bundle;
    private java.util.Timer serialListUpdateTimer;
    private NetworkToSerialRelay networkToSerialRelay = NetworkToSerialRelay.getInstance();
    public TextField ssidTextField;
    public TextField passTextField;
    public Button setButton;
    public Button rebootButton;
    public Button resetSSID_Button;
    public Label ssidLabel;
    public Label passwordLabel;
    private WifiSettingsManager wifiManager;

    /**
     * addListener appends without a duplicate check, so the same listener can be stored twice.
     */
    ArrayList<SerialPortConnectRequest> listeners = new ArrayList<SerialPortConnectRequest>();

    void addListener(SerialPortConnectRequest listener) {
        listeners.add(listener);
    }

    @FXML
    public void initialize() {
        // Loaded before anything else because every label and button text below reads from it.
        bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());

        wifiManager = new WifiSettingsManager(ConnectionsManager.getInstance());
        wifiManager.addListener(this);
        // The read is requested after addListener, so the reply reaches this window through
        // authSettingsChanged.
        wifiManager.readSSID_Pass();

        passwordLabel.setText(bundle.getString("wifi_password_title"));
        setButton.setText(bundle.getString("set_ssid_password_title"));
        rebootButton.setText(bundle.getString("apply_and_reboot"));
        resetSSID_Button.setText(bundle.getString("reset_random_ssid"));
        setButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                // Validation uses the current field text. Only ALL_OK writes the settings; any
                // other status shows its enum constant name, unlocalized, as the error text.
                WifiSettingsManager.AuthSettingsValidationStatus status = wifiManager.isSSID_PassValid(ssidTextField.getText(), passTextField.getText());
                if (status == WifiSettingsManager.AuthSettingsValidationStatus.ALL_OK) {
                    wifiManager.writeSSID_Pass(ssidTextField.getText(), passTextField.getText());
                } else {
                    Alert alert = new Alert(Alert.AlertType.ERROR, status.name());
                    alert.showAndWait();
                }
            }
        });
        rebootButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                wifiManager.restartWiFi();
            }
        });
        resetSSID_Button.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                wifiManager.resetToRandomSSID();
            }
        });

        serialPortSetting.setText(bundle.getString("serial_port_selection_title"));
        connectButton.setText(bundle.getString("serial_port_connect_btn"));
        disconnectButton.setText(bundle.getString("serial_port_disconnect_btn"));

        // Timer to periodically refresh the list of available serial ports
        TimerTask updateSerialListTask =
                new TimerTask() {
                    public void run() {
                        // The TimerTask runs on the Timer's own thread. Both the relay query and
                        // setPorts are pushed to the FX thread, so the ComboBox is only touched
                        // there.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                String[] ports = networkToSerialRelay.getAvailableSerialPorts();
                                setPorts(ports);
                            }
                        });
                    }
                };
        serialListUpdateTimer = new java.util.Timer();

        // Run immediately, then every 500 msec
        serialListUpdateTimer.schedule(updateSerialListTask, 0, 500);

        connectButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                // With nothing selected the click does nothing. Otherwise the selected item's
                // toString is passed as the port name.
                if (serialPortsComboBox.getValue() != null) {
                    if (networkToSerialRelay.openPort(serialPortsComboBox.getValue().toString()) == NetworkToSerialRelay.ConnectionStatus.Connected) {

                    }
                }
            }
        });

        disconnectButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                // Closes through the relay whatever the current connection state is; no selection
                // is needed.
                networkToSerialRelay.closePort();
            }
        });
    }

    /**
     * Each call replaces the whole item list; a user's selection is kept, and the first port is
     * chosen only when nothing is selected. An empty array leaves the box empty with no selection.
     */
    private void setPorts(String[] ports) {
        ObservableList<String> portNames = FXCollections.observableArrayList();
        portNames.addAll(ports);
        serialPortsComboBox.setItems(portNames);
        if (serialPortsComboBox.getValue() == null && portNames.size() > 0) {
            serialPortsComboBox.getSelectionModel().select(0);
        }
    }

    @Override
    public void authSettingsChanged(final String SSID, final String PASS) {
        // The callback may arrive off the FX thread, so the text field updates are posted with
        // runLater.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                ssidTextField.setText(SSID);
                passTextField.setText(PASS);
            }
        });
    }

    @Override
    public void wifiChannelChanged(String channel) {

    }
}
