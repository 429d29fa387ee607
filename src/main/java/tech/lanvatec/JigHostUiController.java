/*
 * Drives the JavaFX window of a test jig host: it shows incoming log lines, manages the serial
 * link to the jig, switches board power and runs two firmware uploads. STM firmware goes through a
 * FirmwareDataSender whose progress and finish callbacks drive a bound progress bar and alerts,
 * while ESP firmware is written by running esptool.exe on the jig's serial port from a timer
 * thread. Log lines steer much of the flow: given texts raise alerts, start ESP flashing, schedule
 * an automatic STM flash or refresh the timestamp a watchdog uses to reopen a silent port. Timer
 * threads, the log callback and the FX thread share the flashing flags, the sender reference and
 * that timestamp, and every change to the log view is posted through Platform.runLater.
 */
package tech.lanvatec;

import ValtaTo.ConnectionsManager;
import ValtaTo.ControllerManager;
import ValtaTo.FirmwareDataSender;
import ValtaTo.FirmwareDataSenderFactory;
import ValtaTo.LogMessage;
import ValtaTo.LogsMonitor;
import ValtaTo.LogsMonitorListener;
import ValtaTo.ManualController;
import ValtaTo.NetworkToSerialRelay;
import ValtaTo.PacketsCommutator;
import ValtaTo.ParamService;
import ValtaTo.SystemManager;

import com.jfoenix.controls.JFXToggleButton;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.management.OperationsException;

/**
 * Registered as a log listener, a jig hardware health subscriber and a firmware sender listener;
 * initialize must run before any callback arrives, since it loads the alert texts, binds the
 * progress bar and creates the retest button those callbacks use.
 */
public class JigHostUiController implements LogsMonitorListener, SystemManager.JIGHardwareHealthSubscriber, FirmwareDataSender.FirmwareDataSenderListener  {

    /**
     * Period in milliseconds handed to Utils.setupAutomaticSerialConnectTimer, both when the mode
     * toggle turns automatic connection on and when the link is restored after ESP flashing.
     */
    private static final int SERIAL_RECONNECT_PERIOD_MS = 2500;

    /**
     * Command codes passed to SystemManager.sendCommandToJIG: the power buttons send the first
     * two, and the retest button sends the third.
     */
    private static final int ENABLE_NANOPIX_BOARD_POWER  = 1;
    private static final int DISABLE_NANOPIX_BOARD_POWER = 3;
    private static final int RESTART_JIG_HW_TESTS = 4;

    public TextArea logTextArea;
    public Button flashSTM;
    public Button enablePowerBtn;
    public Button disablePowerBtn;
    public Button copyLogToClipboardBtn;

    private ParamService            paramService = null;
    private Timer                   serialPortSearchTimer = null;

    /**
     * Written by the ESP flashing timer thread and read by the log callback, hence volatile;
     * isEspFlashing keeps a second request from launching esptool while one runs, and espFlashed
     * tells the next jig state report to switch board power back on.
     */
    private volatile boolean        isEspFlashing = false;
    private volatile boolean        espFlashed = false;

    private boolean                 manualControlWorking = false;
    private Timer                   manualControlSendTimer;

    public JFXToggleButton          serialConnectionModeCb;
    public ComboBox                 serialPortsComboBox;
    public Button                   serialConnectButton;
    private Timer           serialListUpdateTimer;
    private Timer           serialPortWatchdogTimer;
    /**
     * Time of the last power button press; an ESPNOW connection reported within 2000 ms of it does
     * not trigger the automatic STM flash.
     */
    private long            blockStmFlashingTimestamp = 0;

    /**
     * Time of the last jig state report, port reopen or ESP flash end; it stays zero until the
     * first report, which keeps the watchdog idle.
     */
    private long            lastJigStatusReportTs = 0;

    public VBox                     hardwareStatusViewVBox;
    public JFXToggleButton enableAutoscroll;
    public ProgressBar stmFlashingProgressBar;
    public ImageView stmFlashingImageStatus;
    private ImageView jigHwUpdateBtn = null;

    /**
     * Set by the retest button, by an ESPNOW connection and by the end of an STM upload, and
     * cleared only when a non-empty health result arrives; while true, the retest button sends
     * nothing.
     */
    private BooleanProperty jigHwUpdateInProcess = new SimpleBooleanProperty(false);

    /**
     * The static image marks the retest button as ready, and the animation marks a retest as
     * pending.
     */
    private Image loadingImage;
    private Image loadingAnimation;

    /**
     * STM upload progress, bound to the progress bar; any value above zero also means an upload is
     * under way, which turns the flash button into a stop button.
     */
    private DoubleProperty _stmFirmwareProgress = new SimpleDoubleProperty();

    /**
     * Localized alert texts loaded from the language bundle in initialize and chosen by the
     * rejection reason or finish code of an STM upload.
     */
    private String updateDisconnectedAfterStartMsg;
    private String updateNotEnoughSizeMsg;
    private String updateCompletedMsg;
    private String updateNeedRestart;
    private String updateCancelledMsg;
    private String updateAlreadyStartedAlert;
    private String updateWhileMissionAlert;
    private String updateNotRespondMsg;

    /**
     * Current STM upload; replaced on each updateStmFirmware call and set to null when the button
     * stops it or when the factory refuses to create one.
     */
    private FirmwareDataSender _stmUpdateSender = null;

    private Logger                  logger = Logger.getLogger( "CoreLogger" );

    /**
     * Called by the FXML loader after the controls are injected; it registers this object with the
     * log monitor and system manager, wires every button, starts the port list and watchdog timers
     * and builds the hardware status panel.
     */
    @FXML
    public void initialize(){
        // PacketsCommutator, ParamService and SystemManager are set up before any handler or timer
        // exists, and ParamService and SystemManager receive the same ConnectionsManager instance.
        PacketsCommutator.initialize();

        paramService = ParamService.getInstance();
        paramService.initialize( ConnectionsManager.getInstance() );

        logTextArea.setTextFormatter(Utils.createTextFormatter());
        // From here on, log lines reach newLogMessageReceived and land in logTextArea, so the text
        // formatter is set first.
        LogsMonitor.getInstance().addListener(this);

        SystemManager.getInstance().initialize(ConnectionsManager.getInstance());
        // The window starts with manual control off and flashing mode on, the same state
        // updateStmFirmware sets before each upload.
        ControllerManager.getInstance().disableManualControl();
        ControllerManager.getInstance().setFlashingMode();

        flashSTM.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // The same button starts and cancels uploads: a positive progress value means one
                // is running, so the sender is stopped and forgotten instead of starting another.
                if ( _stmFirmwareProgress.getValue() > 0.0 ) {
                    // cancel flashing
                    if ( _stmUpdateSender != null ) {
                        _stmUpdateSender.stop();
                        _stmUpdateSender = null;
                    }
                } else {
                    updateStmFirmware();
                }
            }
        });

        copyLogToClipboardBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {

                // Copies the whole log text to the system clipboard through AWT, with the
                // selection itself acting as clipboard owner.
                StringSelection stringSelection = new StringSelection (logTextArea.getText());
                Clipboard clpbrd = Toolkit.getDefaultToolkit ().getSystemClipboard ();
                clpbrd.setContents (stringSelection, stringSelection);
            }
        });

        // The bundle is looked up through PreferencesManager's control; getString throws on a
        // missing key, which would abort the rest of initialize.
        ResourceBundle bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());

        updateDisconnectedAfterStartMsg = bundle.getString("update_disconnected_after_start");
        updateNotEnoughSizeMsg = bundle.getString("update_not_enough_size");
        updateCompletedMsg = bundle.getString("update_completed_msg");
        updateNeedRestart = bundle.getString("update_need_restart");
        updateCancelledMsg = bundle.getString("update_cancelled_alert");
        updateAlreadyStartedAlert = bundle.getString("update_already_started_alert");
        updateWhileMissionAlert = bundle.getString("update_while_mission_alert");
        updateNotRespondMsg = bundle.getString("esp_update_not_respond");

        // Progress starts at zero, so the first press of the flash button starts an upload rather
        // than cancelling one.
        _stmFirmwareProgress.setValue(0);
        stmFlashingProgressBar.progressProperty().bind(_stmFirmwareProgress);
        // The gear image stays hidden until an upload starts; updateStmFirmware shows it, and the
        // finish callback for system id 2 hides it again.
        Image inProgressImage = new Image(Main.class.getResourceAsStream("images/gear_lightgrey_30px.gif"));
        stmFlashingImageStatus.setImage(inProgressImage);
        stmFlashingImageStatus.setVisible(false);

        NetworkToSerialRelay.getInstance().isSerialPortClosed().or(jigHwUpdateInProcess);
        // Power commands travel over the serial link, so both buttons stay disabled while the
        // relay reports the port closed.
        enablePowerBtn.disableProperty().bind(NetworkToSerialRelay.getInstance().isSerialPortClosed());
        disablePowerBtn.disableProperty().bind(NetworkToSerialRelay.getInstance().isSerialPortClosed());

        enablePowerBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                SystemManager.getInstance().sendCommandToJIG(ENABLE_NANOPIX_BOARD_POWER);
                // Recording the press time stops an ESPNOW connection reported within the next
                // 2000 ms from starting an automatic STM flash.
                blockStmFlashingTimestamp = System.currentTimeMillis();
            }
        });
        disablePowerBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                SystemManager.getInstance().sendCommandToJIG(DISABLE_NANOPIX_BOARD_POWER);
                blockStmFlashingTimestamp = System.currentTimeMillis();
                // Powering off also clears the jig and main hardware health held by SystemManager.
                SystemManager.getInstance().resetJigHwHealth();
                SystemManager.getInstance().resetMainHwHealth();
            }
        });

        serialConnectionModeCb.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {

                // Selecting the toggle starts one automatic connect timer with no preferred port;
                // clearing it closes the port and cancels that timer so it cannot reopen the port.
                if ( serialConnectionModeCb.isSelected() ) {
                    if (serialPortSearchTimer == null) {
                        serialPortSearchTimer = Utils.setupAutomaticSerialConnectTimer(NetworkToSerialRelay.getInstance(), null, SERIAL_RECONNECT_PERIOD_MS);
                    }
                } else {
                    NetworkToSerialRelay.getInstance().closePort();
                    if ( serialPortSearchTimer != null ) {
                        serialPortSearchTimer.cancel();
                        serialPortSearchTimer = null;
                    }
                }
            }
        });

        // Every 500 ms the port list and the connect button text are refreshed on the FX thread;
        // the connect handler reads that text to choose between opening and closing, so it has to
        // follow the relay's real state.
        TimerTask updateSerialListTask = new TimerTask() {
            @Override
            public void run() {
                Platform.runLater( new Runnable() {
                    @Override public void run() {

                        String[] ports = NetworkToSerialRelay.getInstance().getAvailableSerialPorts();
                        setPorts(ports);
                        String connectedTo = NetworkToSerialRelay.getInstance().getCurrentPortName();
                        // While a port is open, its name is selected even if the user picked
                        // another entry, so the combo box shows the live connection after each
                        // refresh.
                        if ( connectedTo != null ) {
                            serialConnectButton.setText("Disconnect");
                            serialPortsComboBox.getSelectionModel().select(connectedTo);
                        }
                        else {
                            serialConnectButton.setText("Connect");
                        }
                    }
                });
            };
        };
        serialListUpdateTimer = new Timer();
        serialListUpdateTimer.schedule(updateSerialListTask, 0, 500);

        // Every 250 ms, once a jig state report has arrived, more than 3000 ms of silence with a
        // port open makes the relay reopen it. Example: last report at 10,000 ms and a check at
        // 13,250 ms gives 3,250 > 3,000, so the port is reopened and the timestamp set to now,
        // which keeps further attempts at least 3000 ms apart.
        TimerTask serialPortWatchdogTimerTask = new TimerTask() {
            @Override
            public void run() {
                if ( lastJigStatusReportTs != 0 ) {
                    if ( (System.currentTimeMillis() - lastJigStatusReportTs) > 3000 && NetworkToSerialRelay.getInstance().getCurrentPortName() != null ) {
                        // The boolean result from the reopen only picks which message goes to the
                        // log.
                        boolean res = NetworkToSerialRelay.getInstance().reopenCurrentPort();
                        lastJigStatusReportTs = System.currentTimeMillis();
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                appendToLog(res ? "Serial port reopened!\n" : "Serial port BUSY, disconnect JIG cable from PC and connect again!\n");
                            }
                        });

                    }
                }
            };
        };
        serialPortWatchdogTimer = new Timer();
        serialPortWatchdogTimer.schedule(serialPortWatchdogTimerTask, 0, 250);

        serialConnectButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Nothing happens without a selected port; the button text, kept current by the
                // list refresh timer, decides whether the selected port is opened or the current
                // one closed.
                if ( serialPortsComboBox.getValue() != null ) {
                    if ( serialConnectButton.getText().equals("Connect") ) {
                        // Any status other than Connected shows an error dialog; the button label
                        // itself changes on the next list refresh, not here.
                        if (NetworkToSerialRelay.getInstance().openPort(serialPortsComboBox.getValue().toString())
                                != NetworkToSerialRelay.ConnectionStatus.Connected) {
                            Alert alert = new Alert(Alert.AlertType.ERROR, "COM port can't be opened!");
                            alert.showAndWait();
                        }
                    }
                    else {
                        NetworkToSerialRelay.getInstance().closePort();
                    }
                }
            }
        });

        loadingImage = new Image(Main.class.getResourceAsStream("images/updating.png"));
        loadingAnimation = new Image(Main.class.getResourceAsStream("images/updating.gif"));

        // Single-device status tiles: accel and gyro share one row, range and flow the next, and
        // EEPROM sits alone below them.
        HBox hbox1 = new HBox();
        hbox1.setSpacing(25);
        hbox1.getChildren().add(new HardwareStatusViewController(SystemManager.HardwareDevice.ACCEL_SENSOR, "Accel"));
        hbox1.getChildren().add(new HardwareStatusViewController(SystemManager.HardwareDevice.GYRO_SENSOR, "Gyro"));
        hardwareStatusViewVBox.getChildren().add(hbox1);

        HBox hbox2 = new HBox();
        hbox2.setSpacing(25);
        hbox2.getChildren().add(new HardwareStatusViewController(SystemManager.HardwareDevice.RANGE_SENSOR, "Range"));
        hbox2.getChildren().add(new HardwareStatusViewController(SystemManager.HardwareDevice.FLOW_SENSOR, "Flow"));
        hardwareStatusViewVBox.getChildren().add(hbox2);

        hardwareStatusViewVBox.getChildren().add(new HardwareStatusViewController(SystemManager.HardwareDevice.EEPROM, "EEPROM"));

        // An ImageView acts as the retest button. A press while no retest is pending resets jig
        // health, sends the restart command and shows the animation until jigHardwareHealthUpdated
        // reports results.
        jigHwUpdateBtn = new ImageView();
        jigHwUpdateBtn.setImage(loadingImage);
        jigHwUpdateBtn.setFitWidth(30);
        jigHwUpdateBtn.setFitHeight(30);
        jigHwUpdateBtn.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if ( !jigHwUpdateInProcess.getValue() ) {
                    SystemManager.getInstance().resetJigHwHealth();
                    SystemManager.getInstance().sendCommandToJIG(RESTART_JIG_HW_TESTS);
                    jigHwUpdateInProcess.setValue(true);
                    jigHwUpdateBtn.setImage(loadingAnimation);
                }
            }
        });

        // Registration comes after jigHwUpdateBtn exists, because the health callback sets that
        // button's image.
        SystemManager.getInstance().addJigHwListener(this);


        // Motors and LEDs use multi-status views stacked in a column, with the retest button to
        // their right, centred vertically.
        HBox hbox3 = new HBox();
        hbox3.setSpacing(25);
        hbox3.setAlignment(Pos.CENTER_LEFT);
        VBox vbox = new VBox();
        vbox.setSpacing(25);
        vbox.getChildren().add(new HardwareMultiStatusViewController(SystemManager.HardwareDevice.MOTORS, "Motors"));
        vbox.getChildren().add(new HardwareMultiStatusViewController(SystemManager.HardwareDevice.LEDS, "LEDs"));
        hbox3.getChildren().add(vbox);
        hbox3.getChildren().add(jigHwUpdateBtn);
        hardwareStatusViewVBox.getChildren().add(hbox3);

    }


    /**
     * Replaces the combo box items with the latest names on each call, and selects the first name
     * only when the combo box has no value and at least one port exists.
     */
    private void setPorts(String[] ports) {
        ObservableList<String> portNames = FXCollections.observableArrayList();
        portNames.addAll(ports);
        serialPortsComboBox.setItems(portNames);
        if ( serialPortsComboBox.getValue() == null && portNames.size() > 0) {
            serialPortsComboBox.getSelectionModel().select(0);
        }
    }

    /**
     * Uploads tools/NanopixFirmwareSTM.hex from the working directory. A missing file or a refusal
     * by the factory ends in an alert and zero progress; otherwise manual control is blocked,
     * flashing mode set, this controller added as listener and the sender started. It runs on the
     * FX thread from the button or on a timer thread after an ESPNOW connection, so every control
     * change is posted through Platform.runLater.
     */
    private void updateStmFirmware() {

        Path stmFwPath = Paths.get(getWorkingDir(), "tools", "NanopixFirmwareSTM.hex");

        File file = new File(stmFwPath.toString());
        if (!file.exists()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "STM firmware file " + stmFwPath + " not found!");
                    alert.showAndWait();
                    _stmFirmwareProgress.setValue(0);
                }
            });
            return;
        }

        // A null result means the factory refused, and it keeps the reason, which is read back
        // through getLastRejectedReason when the alert runs.
        _stmUpdateSender = FirmwareDataSenderFactory.getInstance().tryToCreateStmFirmwareSender(file);

        if ( _stmUpdateSender != null ) {
            ManualController.getInstance().blockManualControl();
            ControllerManager.getInstance().disableManualControl();
            ControllerManager.getInstance().setFlashingMode();
            // The listener is added before start, so the first progress report is not lost.
            _stmUpdateSender.addListener(this);
            try {
                _stmUpdateSender.start();
                Platform.runLater( new Runnable() {
                    @Override
                    public void run() {
                        stmFlashingImageStatus.setVisible(true);
                    }});
            } catch (OperationsException e) {
                // A start failure is only printed; the gear image is not shown.
                e.printStackTrace();
            }
        }
        else {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // The two known reasons get localized warnings, and any other reason is shown
                    // by its enum name; afterwards the button label and progress are reset.
                    FirmwareDataSenderFactory.RejectedReason rejectedReason = FirmwareDataSenderFactory.getInstance().getLastRejectedReason();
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
                    flashSTM.setText("Flash STM");
                    _stmFirmwareProgress.setValue(0);
                }
            });
        }
    }


    @FXML
    public void keyPressed(KeyEvent event){
        // Logs the ordinal of the pressed key's KeyCode, not its name.
        logger.info(String.format("key pressed code=%d",event.getCode().ordinal()));

    }

    @FXML
    public void keyReleased(KeyEvent event){
        logger.info("key released " + event.getText());
    }


    /**
     * The empty relative path made absolute is the process working directory; both firmware files
     * and esptool.exe are looked up in its tools folder.
     */
    private String getWorkingDir(){
        Path currentRelativePath = Paths.get("");
        return  currentRelativePath.toAbsolutePath().toString();
    }


    /**
     * Synchronized, so lines from the log monitor are handled one at a time. Each line is appended
     * to the log and then checked against fixed texts in turn: four failure texts raise alerts, a
     * jig state report refreshes the watchdog timestamp, a flash request starts ESP flashing and
     * an ESPNOW connection schedules an STM flash.
     */
    @Override
    public synchronized void newLogMessageReceived( final LogMessage msg ) {
        Platform.runLater( new Runnable() {
            @Override
            public void run() {
                appendToLog( msg.line + "\n" );
            }});

        if ( msg.line.contains("JIG: ESP no boot token") ) {
            Platform.runLater( new Runnable() {
                @Override
                public void run() {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "ESP chip FAILED!");
                    alert.showAndWait();
                }});
        }

        if ( msg.line.contains("JIG: power FAIL: ") ) {
            // Stripping the prefix keeps the rest of the line; for example "JIG: power FAIL: X"
            // gives the alert "LDO FAILED! X".
            final String ldoError = msg.line.replace("JIG: power FAIL: ", "");
            Platform.runLater( new Runnable() {
                @Override
                public void run() {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "LDO FAILED! " + ldoError );
                    alert.showAndWait();
                }});
        }

        if ( msg.line.contains("JIG: wrong boot: ") ) {
            // The same prefix stripping applies here, so only the reported boot mode follows the
            // fixed alert text.
            final String espBootMode = msg.line.replace("JIG: wrong boot: ", "");
            Platform.runLater( new Runnable() {
                @Override
                public void run() {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "ESP chip FAILED! Wrong ESP boot mode: " + espBootMode );
                    alert.showAndWait();
                }});
        }

        if ( msg.line.contains("can't connect to JIG via ESPNOW") ) {
            Platform.runLater( new Runnable() {
                @Override
                public void run() {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "ESP startup FAILED! ESPNOW connection didn't create. Try to push 'Enable power' button again." );
                    alert.showAndWait();
                }});
        }

        // A state report after a successful ESP flash switches board power back on and clears
        // espFlashed, so later reports do not repeat the command.
        if ( msg.line.contains("JIG state") ) {
            if ( espFlashed ) {
                // re-enable board power after ESP flashing
                SystemManager.getInstance().sendCommandToJIG(ENABLE_NANOPIX_BOARD_POWER);
                espFlashed = false;
            }
            // Each report restarts the watchdog's 3000 ms silence window.
            lastJigStatusReportTs = System.currentTimeMillis();
        }

        // isEspFlashing keeps a repeated request from starting a second esptool run; the flashing
        // task clears it at the very end.
        if ( msg.line.contains("JIG: request ESP flashing") && !isEspFlashing) {
            espFlashed = false;
            isEspFlashing = true;

            // The auto-connect timer is stopped first so it cannot reopen the port that esptool
            // needs.
            if ( serialConnectionModeCb.isSelected() ) {
                if (serialPortSearchTimer != null) {
                    serialPortSearchTimer.cancel();
                    serialPortSearchTimer = null;
                }
            }
            // The name is captured before the port closes, because esptool gets it and the link is
            // restored with it afterwards; with no open port, nothing is scheduled.
            String portName = NetworkToSerialRelay.getInstance().getCurrentPortName();
            if ( portName != null ) {
                // close current opened port
                NetworkToSerialRelay.getInstance().closePort();

                // A private timer runs the whole flash away from the log callback's thread,
                // starting 250 ms after the port is closed.
                Timer espFlashingTimer = new Timer();
                TimerTask espFlashingTask = new TimerTask() {
                    public void run() {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                appendToLog("Try to flash ESP using serial port: " + portName + "\n");
                            }
                        });

                        String workingPath = getWorkingDir();

                        Process p;
                        String ex_msg="";
                        try {

                            String esptoolPath = Paths.get(workingPath, "tools","esptool.exe" ).toString();
                            String binPath = Paths.get(workingPath, "tools", "BlinkScript.ino.NANOPIX_V8.bin").toString();
                            // Runs tools/esptool.exe with the captured port name and
                            // tools/BlinkScript.ino.NANOPIX_V8.bin among its arguments; only its
                            // standard output is read below.
                            p = Runtime.getRuntime().exec(new String[] {esptoolPath, "-vv", "-cb", "256000", "-cp", portName, "-ca", "0x00000", "-cf", binPath});

                            // Output is read in two phases: whole lines up to the first one
                            // containing "writing flash", which is itself not logged, then single
                            // characters, so progress text that never ends in a newline still
                            // reaches the log as it arrives.
                            String completedToken = "[ 100% ]";
                            int flashingCompletedMatchIndex = 0;
                            int value;
                            String line;
                            try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                                while ((line = input.readLine()) != null) {
                                    if (line.contains("writing flash")) {
                                        break;
                                    }
                                    final String printLine = line + "\n";
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            appendToLog(printLine);
                                        }
                                    });

                                }
                                while ((value = input.read()) != -1) {
                                    final String printValue = String.valueOf((char)value);
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            appendToLog(printValue);
                                        }
                                    });

                                    // The token "[ 100% ]" is matched one character at a time
                                    // across the raw stream; the index advances on each matching
                                    // character and starts again on any other, and a full match
                                    // marks the ESP as flashed and stops reading.
                                    if ((byte)value == completedToken.getBytes()[flashingCompletedMatchIndex]) {
                                        flashingCompletedMatchIndex++;
                                        if ( flashingCompletedMatchIndex == completedToken.length() ) {
                                            flashingCompletedMatchIndex = 0;
                                            // Setting espFlashed here makes the next jig state
                                            // report turn board power on again.
                                            espFlashed = true;
                                            Platform.runLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    appendToLog("\nESP flashed!\n");
                                                }
                                            });
                                            break;
                                        }
                                    } else {
                                        // "[" opens the token and appears nowhere else in it.
                                        flashingCompletedMatchIndex = ((byte)value == completedToken.getBytes()[0]) ? 1 : 0;
                                    }
                                }
                            }
                        } catch (Exception err) {
                            // Any failure to start esptool or read its output is printed, and its
                            // message is appended to the failure alert.
                            err.printStackTrace();
                            ex_msg = err.getMessage();
                        }

                        // Which dialog is shown depends only on whether the completion token was
                        // seen in the output.
                        if ( espFlashed ) {
                            final String alert_msg = "ESP flashed!\n";
                            Platform.runLater( new Runnable() {
                                @Override
                                public void run() {

                                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, alert_msg);
                                    alert.showAndWait();
                                }});
                        }
                        else {
                            final  String alert_msg = "ESP flashing failure.\n" + ex_msg;
                            Platform.runLater( new Runnable() {
                                @Override
                                public void run() {
                                    Alert alert = new Alert(Alert.AlertType.ERROR, alert_msg);
                                    alert.showAndWait();
                                }});
                        }

                        // Cancelling the task stops the 1 ms repeat, so the flashing body runs
                        // only once; cancelling the timer ends its thread.
                        cancel();
                        espFlashingTimer.cancel();

                        // Refreshing the timestamp gives the jig a full 3000 ms before the
                        // watchdog may reopen the port.
                        lastJigStatusReportTs = System.currentTimeMillis();

                        // restore COM-port link
                        if ( serialConnectionModeCb.isSelected() ) {
                            // In automatic mode the reconnect timer is started with the port used
                            // for flashing; in manual mode the port selected in the combo box is
                            // opened directly.
                            serialPortSearchTimer = Utils.setupAutomaticSerialConnectTimer(NetworkToSerialRelay.getInstance(), portName, SERIAL_RECONNECT_PERIOD_MS);
                        }
                        else {
                            NetworkToSerialRelay.getInstance().openPort((String) serialPortsComboBox.getValue());
                        }
                        // Cleared last, so a new flash request is ignored until the link has been
                        // handed back.
                        isEspFlashing = false;
                    }
                };

                // only run once
                espFlashingTimer.schedule(espFlashingTask, 250, 1);
            }
        }

        // An ESPNOW connection marks hardware work as pending and, unless power was switched
        // within the last 2000 ms, schedules an STM flash in 1500 ms. Example: power pressed at
        // 10,000 ms and this line at 11,500 ms gives 1,500, so nothing is scheduled; at 12,500 ms
        // it gives 2,500, so the flash is scheduled. Before any press the timestamp is 0, so the
        // flash is scheduled.
        if ( msg.line.contains("connected via ESPNOW") ) {
            jigHwUpdateInProcess.setValue(true);
            if ( (System.currentTimeMillis() - blockStmFlashingTimestamp) > 2000 ) {
                Timer  stmFlashDelayTimer = new Timer();
                stmFlashDelayTimer.schedule( new TimerTask() {
                    public void run() {
                        // 1. cancel transfer if in-progress
                        // 2. call updateStmFirmware with delay

                        if ( _stmFirmwareProgress.getValue() > 0.0 && _stmUpdateSender != null ) {

                            _stmUpdateSender.stop();
                            try {
                                // join waits for the stopped sender to finish before
                                // updateStmFirmware creates the next one, so the old upload has
                                // ended first.
                                _stmUpdateSender.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            _stmUpdateSender = null;
                        }
                        updateStmFirmware();
                        // Cancelling its own one-shot timer ends that timer's thread.
                        stmFlashDelayTimer.cancel();
                    }
                }, 1500);
            }
        }
    }

    /**
     * Scroll offset saved by appendToLog just before each change to the text.
     */
    private double lastLogScrollPos = 0;
    long _stmStartOtaMillis;

    /**
     * Runs on the FX thread, since every caller posts it through Platform.runLater. With
     * autoscroll on, the text is appended normally; with it off, the whole text is replaced and
     * the saved offset written back, so the view stays where the user left it while lines keep
     * arriving.
     */
    private void appendToLog(String strToLog) {
        lastLogScrollPos = logTextArea.getScrollTop();
        if ( enableAutoscroll.selectedProperty().getValue() ) {
            logTextArea.appendText(strToLog);
        } else {
            logTextArea.setText(logTextArea.getText() + strToLog);
            logTextArea.setScrollTop(lastLogScrollPos);
        }
    }

    /**
     * Shutdown order: preferences are saved, connections and the serial port closed and the
     * controller manager stopped, then the three long-lived timers are cancelled before the JVM
     * exits with status 0.
     */
    void stageClosing() {
        PreferencesManager.getInstance().savePreferences();
        ConnectionsManager.getInstance().closeAllConnections();
        NetworkToSerialRelay.getInstance().closePort();
        ControllerManager.getInstance().stop();
        if ( serialPortSearchTimer != null ) {
            serialPortSearchTimer.cancel();
        }
        if ( serialListUpdateTimer != null ) {
            serialListUpdateTimer.cancel();
        }
        if ( serialPortWatchdogTimer != null ) {
            serialPortWatchdogTimer.cancel();
        }

        System.exit(0);
    }

    /**
     * Any non-empty health array ends the pending retest and restores the static image on the FX
     * thread; the device and the values are not examined, and an empty array changes nothing.
     */
    @Override
    public void jigHardwareHealthUpdated(SystemManager.HardwareDevice jigCheckDevice, boolean[] health) {
        // update jig test status
        if ( health.length > 0 ) {
            jigHwUpdateInProcess.setValue(false);
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    jigHwUpdateBtn.setImage(loadingImage);
                }
            });
        }
    }

    /**
     * Only reports for system id 2 reach the STM controls. Each one relabels the flash button as a
     * stop button and stores the progress, which the bound bar shows and the flash button reads to
     * choose cancel over start.
     */
    @Override
    public void firmwareDataSenderProgress(int systemId, float progress) {
        if ( systemId == 2 ) {
            Platform.runLater( new Runnable() {
                @Override
                public void run() {
                    flashSTM.setText("Stop STM flashing");
                }});

            _stmFirmwareProgress.setValue(progress);
        }
    }

    /**
     * Called with the result of an upload: the retest button shows its animation and hardware work
     * is marked pending, then an alert for the error code appears on the FX thread, localized for
     * known codes and showing the enum name otherwise. For system id 2 the progress, label and
     * gear are reset only after the alert closes, because showAndWait blocks until then.
     */
    @Override
    public void firmwareDataSenderFinished(int systemId, FirmwareDataSender.ErrorCodes errorCode) {
        jigHwUpdateBtn.setImage(loadingAnimation);
        jigHwUpdateInProcess.setValue(true);

        Platform.runLater( new Runnable() {
            @Override
            public void run() {
                switch (errorCode) {
                    case NO_ERROR: {
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, updateCompletedMsg );
                        alert.showAndWait();
                        break;
                    }
                    case CANCELLED: {
                        Alert alert = new Alert(Alert.AlertType.WARNING, updateCancelledMsg );
                        alert.showAndWait();
                        break;
                    }
                    case START_RESPONSE_TIMEOUT: {
                        Alert alert = new Alert(Alert.AlertType.WARNING, updateNotRespondMsg );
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

                if (systemId == 2) {
                    _stmFirmwareProgress.setValue(0);
                    flashSTM.setText("Flash STM");
                    stmFlashingImageStatus.setVisible(false);
                }
            }
        });
    }
}
