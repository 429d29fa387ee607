/*
 * Connects the main window to the board services and keeps it current from their callbacks.
 * initialize runs once after FXML loading. PacketsCommutator.initialize comes first, because the
 * SystemManager and TelemetryManager initialize calls subscribe to it; then listeners are
 * registered, the update server starts and the telemetry controls are built. Callbacks from
 * packet, timer and sender threads only store values or change controls through Platform.runLater.
 * _updateSender ties the Flash button to a running transfer; firmwareDataSenderFinished clears it
 * and unlocks manual control.
 */
package tech.lanvatec;

import ValtaTo.ConnectionsManager;
import ValtaTo.ControllerManager;
import ValtaTo.FirmwareDataSender;
import ValtaTo.FirmwareDataSenderFactory;
import ValtaTo.FirmwareUpdateServer;
import ValtaTo.LogMessage;
import ValtaTo.LogsMonitor;
import ValtaTo.LogsMonitorListener;
import ValtaTo.ManualController;
import ValtaTo.NetworkToSerialRelay;
import ValtaTo.PacketsCommutator;
import ValtaTo.ParamService;
import ValtaTo.SystemManager;
import ValtaTo.SystemStateSubscriber;
import ValtaTo.TelemetryManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.management.OperationsException;

/**
 * Controller of the ground station window (sample.fxml): board log and state, the tool windows,
 * firmware update and, in developer mode, the telemetry streams.
 */
public class MainController implements LogsMonitorListener, SystemStateSubscriber,
        PreferencesManager.PreferencesManagerListener, FirmwareDataSender.FirmwareDataSenderListener,
        FirmwareUpdateServer.FirmwareUpdateServerListener, TelemetryStreamControl.TelemetryStreamControlListener,
        TelemetryManager.TelemetryValuesListener {

    /**
     * Public, so FXMLLoader fills them from the matching fx:id in sample.fxml before initialize
     * runs.
     */
    public TextArea logTextArea;
    public Label connectionStatusLabel;
    public Button tuningWindowButton;
    public Button diagnosticWindowButton;
    public Button toolSettingsButton;
    public Button colorWindowButton;
    public ComboBox<String> firmwareComboBox;
    public Button chooseFirmwareButton;
    public Button flashFirmwareButton;
    public ProgressBar firmwareProgressBar;
    public ScrollPane telemetryScrollPane;
    public VBox telemetryVBox;

    /**
     * Started in initialize and stopped in stageClosing.
     */
    private ParamService paramService = null;

    /**
     * Each stays null until its window is first opened; colorStage goes back to null when its
     * window hides.
     */
    private Stage tuningStage = null;
    private Stage diagnosticStage = null;
    private Stage toolSettingsStage = null;
    private Stage colorStage = null;

    /**
     * Written by SystemManager callbacks on the packet receiving or timer thread and read by the
     * runLater task of updateConnectionStatus; volatile makes the latest write visible there.
     */
    private volatile boolean isConnected = false;
    private volatile String stateName = "";
    /**
     * Millivolts from SYS_STATUS; it stays 0 until the first one arrives, so the label reads 0.00
     * V before that.
     */
    private volatile int batteryVoltage = 0;

    /**
     * Telemetry values switched on, as "stream.value"; read on the packet receiving thread.
     */
    private Set<String> shownTelemetryValues = ConcurrentHashMap.newKeySet();

    /**
     * Bound to the progress bar in initialize and set only inside runLater tasks, so the bar
     * changes on the JavaFX thread.
     */
    private DoubleProperty _firmwareProgress = new SimpleDoubleProperty();
    /**
     * Non-null only while a transfer started from this window runs; the Flash button then cancels
     * instead of starting one.
     */
    private FirmwareDataSender _updateSender = null;

    /**
     * Alert texts, read from the language bundle in initialize.
     */
    private String updateDisconnectedAfterStartMsg;
    private String updateNotEnoughSizeMsg;
    private String updateCompletedMsg;
    private String updateNeedRestart;
    private String updateCancelledMsg;
    private String updateAlreadyStartedAlert;
    private String updateWhileMissionAlert;
    private String updateNotRespondMsg;

    private Logger logger = Logger.getLogger("MainLogger");

    @FXML
    public void initialize() {
        // Must come before the SystemManager and TelemetryManager initialize calls below, because
        // those subscribe to it.
        PacketsCommutator.initialize();

        paramService = ParamService.getInstance();
        paramService.initialize(ConnectionsManager.getInstance());
        paramService.start();

        logTextArea.setTextFormatter(Utils.createTextFormatter());
        // Board log lines then arrive in newLogMessageReceived.
        LogsMonitor.getInstance().addListener(this);

        SystemManager.getInstance().initialize(ConnectionsManager.getInstance());
        SystemManager.getInstance().addListener(this);
        // Fills the label from the current fields, which read disconnected at start.
        updateConnectionStatus();

        // A key missing from the bundle makes getString throw and stops initialize.
        ResourceBundle bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());

        updateDisconnectedAfterStartMsg = bundle.getString("update_disconnected_after_start");
        updateNotEnoughSizeMsg = bundle.getString("update_not_enough_size");
        updateCompletedMsg = bundle.getString("update_completed_msg");
        updateNeedRestart = bundle.getString("update_need_restart");
        updateCancelledMsg = bundle.getString("update_cancelled_alert");
        updateAlreadyStartedAlert = bundle.getString("update_already_started_alert");
        updateWhileMissionAlert = bundle.getString("update_while_mission_alert");
        updateNotRespondMsg = bundle.getString("esp_update_not_respond");

        // Tool windows. A window is loaded on its first opening and shown again afterwards, except
        // the LED colour window, whose stageClosing unregisters it, so it is loaded anew each time.
        tuningWindowButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // The stage is kept after hiding, so the next click shows the same window with its
                // state.
                if (tuningStage == null) {
                    tuningStage = createWindow(new FXMLLoader(), "tuning_window.fxml", "Tuning");
                }
                showWindow(tuningStage);
            }
        });
        diagnosticWindowButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                if (diagnosticStage == null) {
                    diagnosticStage = createWindow(new FXMLLoader(), "diagnostic_window.fxml", "Diagnostics");
                }
                showWindow(diagnosticStage);
            }
        });
        toolSettingsButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                if (toolSettingsStage == null) {
                    toolSettingsStage = createWindow(new FXMLLoader(), "tool_settings_window.fxml", "Tool settings");
                }
                showWindow(toolSettingsStage);
            }
        });
        colorWindowButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                if (colorStage == null) {
                    // Kept in a variable because getController answers only through the loader
                    // that did the load.
                    FXMLLoader fxmlLoader = new FXMLLoader();
                    colorStage = createWindow(fxmlLoader, "color_window.fxml", "LED colours");
                    final ColorWindow controller = fxmlLoader.getController();
                    // Hiding also happens when the window is closed with its close box.
                    colorStage.setOnHidden(new EventHandler<WindowEvent>() {
                        @Override
                        public void handle(WindowEvent we) {
                            controller.stageClosing();
                            colorStage = null;
                        }
                    });
                }
                showWindow(colorStage);
            }
        });

        // Firmware selection follows the history kept by PreferencesManager; the newest path is
        // the last one.
        List<String> lastFirmwares = PreferencesManager.getInstance().getLastEspFirmwares();
        // The newest path is selected only when the history is not empty; otherwise the combo box
        // starts without a value and updateFirmware returns at once.
        firmwareComboBox.getItems().setAll(lastFirmwares);
        if (lastFirmwares.size() > 0) {
            firmwareComboBox.setValue(lastFirmwares.get(lastFirmwares.size() - 1));
        }
        PreferencesManager.getInstance().addListener(this);
        firmwareComboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // getValue is null when nothing is selected; no path is stored then.
                if (firmwareComboBox.getValue() != null) {
                    // true is the flag setFirmwarePath tests to skip refilling the combo box.
                    PreferencesManager.getInstance().setNewEspFirmwarePath(firmwareComboBox.getValue(), true);
                }
            }
        });
        chooseFirmwareButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Choose firmware");
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firmware (*.bin, *.hex)", "*.bin", "*.hex"));
                String selectionDir = PreferencesManager.getInstance().getFirmwareSelectionDir();
                // The remembered directory is used only while it still exists as a directory.
                if (selectionDir != null && new File(selectionDir).isDirectory()) {
                    fileChooser.setInitialDirectory(new File(selectionDir));
                }
                // Blocks until the dialog closes and returns null when the user cancels, in which
                // case nothing changes.
                File file = fileChooser.showOpenDialog(chooseFirmwareButton.getScene().getWindow());
                if (file != null) {
                    // false is the flag on which setFirmwarePath refills the combo box and selects
                    // the new path.
                    PreferencesManager.getInstance().setNewEspFirmwarePath(file.getAbsolutePath(), false);
                }
            }
        });

        _firmwareProgress.setValue(0);
        // ProgressBar shows values from 0 to 1; the 0 set here and after each transfer shows an
        // empty bar.
        firmwareProgressBar.progressProperty().bind(_firmwareProgress);
        flashFirmwareButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // While a transfer runs, the same button cancels it.
                if (_updateSender != null) {
                    // The button text and the bar are reset in firmwareDataSenderFinished, not
                    // here.
                    _updateSender.stop();
                } else {
                    updateFirmware();
                }
            }
        });

        // Firmware update service on TCP 3333; its transfers show their progress and result here
        // too.
        FirmwareUpdateServer.getInstance().addListener(this);
        FirmwareUpdateServer.getInstance().addDataSenderListener(this);
        FirmwareUpdateServer.getInstance().start();

        // Developer tools are hidden until setDevMode shows them; hidden nodes take no space.
        tuningWindowButton.managedProperty().bind(tuningWindowButton.visibleProperty());
        telemetryScrollPane.managedProperty().bind(telemetryScrollPane.visibleProperty());
        // Starts in user mode; setDevMode(true) shows the tuning button and the telemetry panel.
        setDevMode(false);

        TelemetryManager.getInstance().initialize(ConnectionsManager.getInstance());
        TelemetryManager.getInstance().addValuesListener(this);
        // One control per StreamType, named and filled from the enum; its switches come back
        // through streamChanged and streamValueChanged.
        for (TelemetryManager.StreamType type : TelemetryManager.StreamType.values()) {
            TelemetryStreamControl streamControl = new TelemetryStreamControl(type.getStreamName(), type.getValuesNames(), type);
            streamControl.addListener(this);
            telemetryVBox.getChildren().add(streamControl);
        }
    }

    /**
     * Only visibility changes; streams already switched on keep running while the panel is hidden.
     */
    public void setDevMode(boolean devMode) {
        tuningWindowButton.setVisible(devMode);
        telemetryScrollPane.setVisible(devMode);
    }

    /**
     * The caller's loader does the loading, so the caller can take the controller from it
     * afterwards. An IOException is rethrown unchecked and no stage is returned.
     */
    private Stage createWindow(FXMLLoader fxmlLoader, String fxmlName, String title) {
        try {
            // Resource names resolve relative to Main's package.
            Parent root = fxmlLoader.load(Main.class.getResource(fxmlName).openStream());
            Stage stage = new Stage();
            stage.getIcons().add(new Image(Main.class.getResourceAsStream("images/icon.png")));
            stage.setTitle(title);
            stage.setScene(new Scene(root));
            return stage;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void showWindow(Stage stage) {
        // toFront raises a window that is already open behind others.
        stage.show();
        stage.toFront();
    }

    /**
     * Chooses the sender by file extension, case-sensitive: "fw.hex" goes to the STM sender, while
     * "fw.BIN" matches neither and gets the unknown type alert. When the factory refuses, the
     * alert follows its last rejected reason.
     */
    private void updateFirmware() {
        String path = firmwareComboBox.getValue();
        if (path == null) {
            return;
        }
        File file = new File(path);
        // A path kept in the history may have been moved or deleted since it was stored.
        if (!file.exists()) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Firmware file " + path + " not found!");
            alert.showAndWait();
            return;
        }

        // .bin files go to the ESP, .hex files to the STM.
        if (path.endsWith(".bin")) {
            // The factory returns null when it refuses; the reason is read from it below.
            _updateSender = FirmwareDataSenderFactory.getInstance().tryToCreateEspFirmwareSender(file);
        } else if (path.endsWith(".hex")) {
            _updateSender = FirmwareDataSenderFactory.getInstance().tryToCreateStmFirmwareSender(file);
        } else {
            Alert alert = new Alert(Alert.AlertType.ERROR, "Unknown firmware file type: " + path);
            alert.showAndWait();
            return;
        }

        // Manual control is blocked before start, and each way out unlocks it: a failed start here
        // or the finish callback.
        if (_updateSender != null) {
            // Manual control stays blocked until the transfer finishes.
            ManualController.getInstance().blockManualControl();
            _updateSender.addListener(this);
            try {
                _updateSender.start();
                flashFirmwareButton.setText("Stop flashing");
            } catch (OperationsException e) {
                // A failed start leaves the button text unchanged and shows no alert.
                e.printStackTrace();
                _updateSender = null;
                ManualController.getInstance().unlockManualControl();
            }
        } else {
            FirmwareDataSenderFactory.RejectedReason rejectedReason = FirmwareDataSenderFactory.getInstance().getLastRejectedReason();
            // Only the two expected refusals have their own texts; any other reason shows its enum
            // name.
            switch (rejectedReason) {
                case UPDATE_ALREADY_RUNNING: {
                    Alert alert = new Alert(Alert.AlertType.WARNING, updateAlreadyStartedAlert);
                    alert.showAndWait();
                    break;
                }
                case MISSION_IS_RUNNING: {
                    Alert alert = new Alert(Alert.AlertType.WARNING, updateWhileMissionAlert);
                    alert.showAndWait();
                    break;
                }
                default: {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "Update can't be started, unknown reason: " + rejectedReason.name());
                    alert.showAndWait();
                }
            }
        }
    }

    /**
     * Can be called from any thread. runLater posts the append to the JavaFX thread, which runs
     * posted tasks in order, so lines keep their arrival order.
     */
    private void appendToLog(String strToLog) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                logTextArea.appendText(strToLog);
            }
        });
    }

    /**
     * The task reads the fields when it runs, not when it is posted, so a burst of callbacks shows
     * the latest values. Example: 3700 mV shows as "battery 3.70 V".
     */
    private void updateConnectionStatus() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    connectionStatusLabel.setText(String.format("Nanopix connected, %s, battery %.2f V", stateName, batteryVoltage / 1000.0));
                } else {
                    connectionStatusLabel.setText("Nanopix disconnected");
                }
            }
        });
    }

    /**
     * Saves preferences, then closes the links and stops the services; System.exit then ends the
     * JVM even if other threads are still running.
     */
    void stageClosing() {
        PreferencesManager.getInstance().savePreferences();
        ConnectionsManager.getInstance().closeAllConnections();
        NetworkToSerialRelay.getInstance().closePort();
        ControllerManager.getInstance().stop();
        paramService.stop();

        System.exit(0);
    }

    @Override
    public void newLogMessageReceived(final LogMessage msg) {
        // Each log line gets its own newline.
        appendToLog(msg.line + "\n");
    }

    /**
     * Left empty: the flight state in the label comes from heartbeatReceived.
     */
    @Override
    public void systemStateReceived(int flightState, boolean isHeadfreeEnable, boolean isImuCalibrated, boolean isMotionless) {
    }

    @Override
    public void deviceConnected() {
        // Only the field is set on the calling thread; the label follows in runLater.
        isConnected = true;
        updateConnectionStatus();
    }

    @Override
    public void deviceDisconnected() {
        isConnected = false;
        updateConnectionStatus();
    }

    @Override
    public void updateBatteryStatus(int batteryVoltage, int batteryCurrent) {
        // The current is not shown.
        this.batteryVoltage = batteryVoltage;
        updateConnectionStatus();
    }

    @Override
    public void heartbeatReceived(long loopIntervalMicros, String stateName, boolean isImuCalibrated) {
        // The name comes from SystemManager, e.g. "FLIGHT", or "STATE_n" for an unknown state.
        this.stateName = stateName;
        updateConnectionStatus();
    }

    @Override
    public void setFirmwarePath(String path, boolean fromComboBox) {
        // A path picked in the combo box is already shown there.
        if (!fromComboBox) {
            // The items are reloaded from the history so the new path is among them before
            // setValue selects it.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    firmwareComboBox.getItems().setAll(PreferencesManager.getInstance().getLastEspFirmwares());
                    firmwareComboBox.setValue(path);
                }
            });
        }
    }

    @Override
    public void firmwareDataSenderProgress(int systemId, float progress) {
        // The value goes into the bound property through runLater, so the bar changes on the
        // JavaFX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                _firmwareProgress.setValue(progress);
            }
        });
    }

    @Override
    public void firmwareDataSenderFinished(int systemId, FirmwareDataSender.ErrorCodes errorCode) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Transfers started by the update server also report here, with _updateSender
                // null; manual control is unlocked here only for a transfer started from this
                // window.
                if (_updateSender != null) {
                    _updateSender = null;
                    ManualController.getInstance().unlockManualControl();
                }
                // Reset for every outcome, so the next transfer starts with an empty bar and the
                // Flash text.
                _firmwareProgress.setValue(0);
                flashFirmwareButton.setText("Flash");

                // Known codes map to localised texts; any other code shows its enum name in an
                // error alert.
                switch (errorCode) {
                    case NO_ERROR: {
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, updateCompletedMsg);
                        alert.showAndWait();
                        break;
                    }
                    case CANCELLED: {
                        Alert alert = new Alert(Alert.AlertType.WARNING, updateCancelledMsg);
                        alert.showAndWait();
                        break;
                    }
                    case START_RESPONSE_TIMEOUT: {
                        Alert alert = new Alert(Alert.AlertType.WARNING, updateNotRespondMsg);
                        alert.showAndWait();
                        break;
                    }
                    case FRAME_RESPONSE_TIMEOUT: {
                        Alert alert = new Alert(Alert.AlertType.WARNING, updateDisconnectedAfterStartMsg);
                        alert.showAndWait();
                        break;
                    }
                    case INVALID_FW_SIZE: {
                        Alert alert = new Alert(Alert.AlertType.WARNING, updateNotEnoughSizeMsg);
                        alert.showAndWait();
                        break;
                    }
                    case NEED_RESTART: {
                        Alert alert = new Alert(Alert.AlertType.WARNING, updateNeedRestart);
                        alert.showAndWait();
                        break;
                    }
                    default: {
                        Alert alert = new Alert(Alert.AlertType.ERROR, errorCode.name());
                        alert.showAndWait();
                    }
                }
            }
        });
    }

    @Override
    public void newFirmwareFilepath(String filepath) {
        appendToLog("Firmware update requested: " + filepath + "\n");
    }

    @Override
    public void updateServerStatus() {
        // Asked from the update server's thread, which waits for the answer.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Any answer other than YES, an empty result included, cancels the update.
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                        "Nanopix is flying. Land it and update the firmware?", ButtonType.YES, ButtonType.NO);
                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.YES) {
                    FirmwareUpdateServer.getInstance().continueUpdateFirmware();
                } else {
                    FirmwareUpdateServer.getInstance().cancelUpdateFirmware();
                }
            }
        });
    }

    @Override
    public void streamChanged(String streamName, boolean newValue) {
        // The name is the StreamType stream name this control was built with.
        TelemetryManager.getInstance().switchStream(streamName, newValue);
    }

    @Override
    public void streamValueChanged(String streamName, String valueName, boolean newValue) {
        // Keys look like "RC_CHANNELS.rssi"; unchecking a value removes only that value and leaves
        // the stream switched on.
        if (newValue) {
            shownTelemetryValues.add(streamName + "." + valueName);
        } else {
            shownTelemetryValues.remove(streamName + "." + valueName);
        }
    }

    @Override
    public void telemetryValuesReceived(String streamName, Map<String, Number> values) {
        // Example line: "RC_CHANNELS: chan1_raw=1500 chan2_raw=1500".
        StringBuilder line = new StringBuilder();
        // Runs on the packet receiving thread; values arrive in getValuesNames() order, so checked
        // values keep that order in the line.
        for (Map.Entry<String, Number> value : values.entrySet()) {
            if (shownTelemetryValues.contains(streamName + "." + value.getKey())) {
                line.append(' ').append(value.getKey()).append('=').append(value.getValue());
            }
        }
        // When no value of the message is checked, nothing is logged, even though the stream is
        // on.
        if (line.length() > 0) {
            appendToLog(streamName + ":" + line + "\n");
        }
    }
}
