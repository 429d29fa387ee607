/*
 * Runs a loopback TCP service that takes a firmware file path as one JSON line and waits until
 * flightState is 0, asking listeners for a user choice or commanding landing as needed. It then
 * flashes through EspMavUpdater or through a FirmwareDataSender, and reports progress and the
 * result back as JSON lines. Callbacks from the updater and the data sender push lines into
 * responceQueue. The server thread drains that queue to the client until it meets the "stop"
 * marker, so every terminal outcome must enqueue "stop". The singleton wires itself to
 * SystemManager and EspMavUpdater in its constructor, and start() launches the listening thread.
 */
package ValtaTo;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.OperationsException;

import tech.lanvatec.PreferencesManager;

/**
 * Принимает на порту 3333 (только с этого компьютера) путь к файлу прошивки и отдает клиенту ход прошивки строками JSON
 */
public class FirmwareUpdateServer implements EspMavUpdater.EspMavUpdaterListener, FirmwareDataSender.FirmwareDataSenderListener, SystemStateSubscriber {

    /**
     * Chosen per request from the file extension in ServerThread; it picks the ESP or STM branch
     * of the switch there.
     */
    private static final int ESP_FLASHING_MODE = 0;
    private static final int STM_FLASHING_MODE = 1;
    private int _flashingMode;

    /**
     * Hand-off between the callers of continueUpdateFirmware, cancelUpdateFirmware and
     * waitUserChoice and the server thread, which spins while the value is WAITING_CHOICE.
     */
    private enum FirmwareStatus {
        WAITING_CHOICE, CANCELED_FIRMWARE, CONTINUE_FIRMWARE
    }

    /**
     * Gson target for the request line: {"firmware":"/tmp/app.bin"} sets firmware to that path.
     */
    class FirmwareInfoMessage {

        String firmware;

    }
    private Logger logger = Logger.getLogger("CoreLogger");
    private FirmwareDataSender _sender = null;
    /**
     * These receive every sender progress and finish event after this server has queued its own
     * JSON line; duplicates are ignored here, unlike in addListener.
     */
    private List<FirmwareDataSender.FirmwareDataSenderListener> _proxyListeners = new ArrayList<>();

    public void addDataSenderListener(FirmwareDataSender.FirmwareDataSenderListener listener) {
        if (!_proxyListeners.contains(listener)) {
            _proxyListeners.add(listener);
        }
    }

    @Override
    public void firmwareDataSenderProgress(int systemId, float progress) {
        // Truncates to a whole percent: 0.457 gives 45.
        int percent = (int) (progress * 100);
        responceQueue.add("{ \"progress\" : " + String.valueOf(percent) + " }\n");
        for (FirmwareDataSender.FirmwareDataSenderListener listener : _proxyListeners) {
            listener.firmwareDataSenderProgress(systemId, progress);
        }
    }

    @Override
    public void firmwareDataSenderFinished(int systemId, FirmwareDataSender.ErrorCodes errorCode) {
        // Maps each sender result to a client code: 1 success, 7 cancelled, 6 no start response, 5
        // lost during frames, 4 size, 3 restart, 0 anything else. Each case ends with "stop" so
        // the forwarding loop in ServerThread exits.
        int res;
        switch (errorCode) {
            case NO_ERROR:
                res = 1;
                responceQueue.add("{ \"result_code\" : " + String.valueOf(res) + " }\n");
                responceQueue.add("stop");
                // Only a successful run records the path of the latest request in preferences,
                // with false as the second argument.
                PreferencesManager.getInstance().setNewEspFirmwarePath(fwInfo.firmware, false);
                break;
            case CANCELLED:
                res = 7;
                responceQueue.add("{ \"error\" : \"cancelled\", \"error_code\" : " + String.valueOf(res) + " }\n");
                responceQueue.add("stop");
                break;
            case START_RESPONSE_TIMEOUT:
                res = 6;
                responceQueue.add("{ \"error\" : \"not respond\", \"error_code\" : " + String.valueOf(res) + " }\n");
                responceQueue.add("stop");
                break;
            case FRAME_RESPONSE_TIMEOUT:
                res = 5;
                responceQueue.add("{ \"error\" : \"device disconnected within uploading\", \"error_code\" : " + String.valueOf(res) + " }\n");
                responceQueue.add("stop");
                break;
            case INVALID_FW_SIZE:
                res = 4;
                responceQueue.add("{ \"error\" : \"not enough size on device\", \"error_code\" : " + String.valueOf(res) + " }\n");
                responceQueue.add("stop");
                break;
            case NEED_RESTART:
                res = 3;
                responceQueue.add("{ \"error\" : \"need restart\", \"error_code\" : " + String.valueOf(res) + " }\n");
                responceQueue.add("stop");
                break;
            default:
                res = 0;
                responceQueue.add("{ \"result_code\" : " + String.valueOf(res) + " }\n");
                responceQueue.add("stop");
                break;

        }
        for (FirmwareDataSender.FirmwareDataSenderListener listener : _proxyListeners) {
            listener.firmwareDataSenderFinished(systemId, errorCode);
        }

        // Manual control was blocked when forwarding began and is released here whatever the
        // result. _sender is cleared so the next request starts from null.
        ManualController.getInstance().unlockManualControl();
        _sender = null;
    }
    private int flightState = 0;
    /**
     * volatile because other threads write it through continueUpdateFirmware, cancelUpdateFirmware
     * or waitUserChoice while the server thread reads it in its wait loop; without it that loop
     * might never see the change.
     */
    private volatile FirmwareStatus statusFirmware;

    public void continueUpdateFirmware() {
        statusFirmware = FirmwareStatus.CONTINUE_FIRMWARE;
    }

    public void cancelUpdateFirmware() {
        this.statusFirmware = FirmwareStatus.CANCELED_FIRMWARE;
    }

    public void waitUserChoice() {
        this.statusFirmware = FirmwareStatus.WAITING_CHOICE;
    }

    @Override
    public void systemStateReceived(int flightState, boolean isHeadfreeEnable, boolean isImuCalibrated, boolean isMotionless) {
        // Both branches store the value; 0 is the only state in which ServerThread lets flashing
        // begin.
        if (flightState == 0) {
            this.flightState = flightState;

        } else {
            this.flightState = flightState;
        }
    }

    @Override
    public void deviceConnected() {
    }

    @Override
    public void deviceDisconnected() {
    }

    @Override
    public void updateBatteryStatus(int batteryVoltage, int batteryCurrent) {
    }

    @Override
    public void heartbeatReceived(long loopIntervalMicros, String stateName, boolean isImuCalibrated) {
    }

    public static interface FirmwareUpdateServerListener {

        public void newFirmwareFilepath(String filepath);

        public void updateServerStatus();
    }
    /**
     * Told the file path when the updater starts, and asked for a user decision when a request
     * arrives while flightState is not 0; duplicates are allowed.
     */
    private List<FirmwareUpdateServerListener> listeners
            = new ArrayList<FirmwareUpdateServerListener>();

    public void addListener(FirmwareUpdateServerListener toAdd) {
        listeners.add(toAdd);
    }

    public void clearListeners() {
        listeners.clear();
    }

    @Override
    public void updateStarted() {
        for (FirmwareUpdateServerListener listener : listeners) {
            listener.newFirmwareFilepath(fwInfo.firmware);
        }
    }

    /**
     * Returns true only when an existing sender was started. With no sender it reads the factory's
     * last rejection reason, queues code 8, 10 or 9 followed by "stop", and unlocks manual
     * control. An OperationsException from start() is reported as code 8. Callers on the false
     * path must drain the queue up to "stop".
     */
    private boolean _startSender() {
        try {
            if (_sender != null) {
                _sender.start();
                return true;
            } else {

                ManualController.getInstance().unlockManualControl();
                FirmwareDataSenderFactory.RejectedReason rejectedReason = FirmwareDataSenderFactory.getInstance().getLastRejectedReason();

                switch (rejectedReason) {
                    case UPDATE_ALREADY_RUNNING:
                        responceQueue.add("{ \"error\" : \"already running\", \"error_code\" : 8 }\n");
                        break;
                    case MISSION_IS_RUNNING:
                        responceQueue.add("{ \"error\" : \"mission running\", \"error_code\" : 10 }\n");
                        break;
                    default:
                        responceQueue.add("{ \"error\" : \"unknown reason\", \"error_code\" : 9 }\n");
                        break;
                }

                responceQueue.add("stop");
            }
        } catch (OperationsException e) {
            e.printStackTrace();
            ManualController.getInstance().unlockManualControl();
            responceQueue.add("{ \"error\" : \"already running\", \"error_code\" : 8 }\n");
            responceQueue.add("stop");
        }
        return false;
    }

    @Override
    public void updateNotRespond() {
        // Falls back to the FirmwareDataSender prepared in the ESP branch when the updater gets no
        // answer from the device.
        _startSender();
    }

    @Override
    public void updateDisconnectedAfterStart() {
        responceQueue.add("{ \"error\" : \"device disconnected within uploading\", \"error_code\" : 5 }\n");
        responceQueue.add("stop");
    }

    @Override
    public void updateNotEnoughSize() {
        responceQueue.add("{ \"error\" : \"not enough size on device\", \"error_code\" : 4 }\n");
        responceQueue.add("stop");
    }

    @Override
    public void updateFinished(boolean isSuccess) {
        // Success sends result_code 1, failure 0, then "stop".
        int res = isSuccess ? 1 : 0;
        responceQueue.add("{ \"result_code\" : " + String.valueOf(res) + " }\n");

        responceQueue.add("stop");
    }

    @Override
    public void updateNeedRestartFlashing() {
        responceQueue.add("{ \"error\" : \"need restart\", \"error_code\" : 3 }\n");
        responceQueue.add("stop");
    }

    @Override
    public void updateProgress(float value) {
        int percent = (int) (value * 100);
        responceQueue.add("{ \"progress\" : " + String.valueOf(percent) + " }\n");
    }

    @Override
    public void updateCancelled() {
        responceQueue.add("{ \"error\" : \"cancelled\", \"error_code\" : 7 }\n");
        responceQueue.add("stop");
    }

    @Override
    public void updateNeedStopDroneFlight() {
        // Same code 12 that ServerThread sends when the vehicle is still not at flightState 0
        // after its landing rounds.
        responceQueue.add("{ \"error\" : \"preflight didn't wait\", \"error_code\" : 12 }\n");
        responceQueue.add("stop");
    }
    /**
     * Replaced by each request, so the start and finish callbacks read the path of whichever
     * request came last.
     */
    FirmwareInfoMessage fwInfo = new FirmwareInfoMessage();
    EspMavUpdater updater;
    /**
     * Holds JSON lines for the client or the "stop" marker. It is cleared at each new request so
     * lines from an earlier run are not forwarded.
     */
    ConcurrentLinkedQueue<String> responceQueue = new ConcurrentLinkedQueue<String>();

    class ServerThread extends Thread {

        @Override
        public void run() {

            ServerSocket welcomeSocket = null;
            try {
                // Binds port 3333 on the loopback address only, with a backlog of 50; if binding
                // fails the thread ends and no request is ever served.
                welcomeSocket = new ServerSocket(3333, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            while (true) {
                // Clients are served one at a time. try-with-resources closes the socket after
                // each request, including every continue path, and an exception only drops that
                // connection.
                try (Socket connectionSocket = welcomeSocket.accept()) {
                    BufferedReader inFromClient
                            = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream(), Charset.forName("UTF-8")));

                    DataOutputStream outToClient = new DataOutputStream(connectionSocket.getOutputStream());
                    // Only the first line is read; it must be JSON with a firmware field.
                    String request = inFromClient.readLine();
                    //replace slash \ to \\ for ignoring JSON syntax
                    request = request.replace("\\", "\\\\");
                    logger.info("Received: " + request);
                    responceQueue.clear();

                    Gson gson = new Gson();
                    // Because backslashes were doubled first, a path such as C:\new\a.bin parses
                    // back unchanged instead of \n turning into a newline.
                    fwInfo = gson.fromJson(request, FirmwareInfoMessage.class);
                    logger.info("Firmware path received: " + fwInfo.firmware);
                    //-------------- userChoiceNeed ---------------//
                    statusFirmware = FirmwareStatus.CONTINUE_FIRMWARE;

                    File file = new File(fwInfo.firmware);
                    String reply = "";

                    // Code 2 is written straight to the client without "stop", since the queue is
                    // not used on this path.
                    if (!file.exists()) {
                        reply = "{ \"error\" : \"file not found\", \"error_code\" : 2 }\n";
                        outToClient.writeBytes(reply);
                        continue;
                    }

                    // Each registered listener is asked to present a choice and the status becomes
                    // WAITING_CHOICE; with no listeners the status stays CONTINUE_FIRMWARE and the
                    // landing loop runs at once.
                    if (flightState != 0) {

                        for (FirmwareUpdateServerListener lis : listeners) {
                            lis.updateServerStatus();
                            statusFirmware = FirmwareStatus.WAITING_CHOICE;
                        }
                    }

                    // ждем выбора пользователя
                    while (statusFirmware == FirmwareStatus.WAITING_CHOICE) {
                    }
                    // The spin above ends only after another thread calls continueUpdateFirmware
                    // or cancelUpdateFirmware; a cancel is answered with code 13.
                    if (statusFirmware == FirmwareStatus.CANCELED_FIRMWARE) {
                        reply = "{ \"error\" : \"canceled by user\", \"error_code\" : 13 }\n";

                        outToClient.writeBytes(reply);
                        continue;
                    }

                    if (statusFirmware == FirmwareStatus.CONTINUE_FIRMWARE) {

                        // Up to 60 one-second rounds. Each round commands land() and sends code 11
                        // until flightState returns to 0, or stops with code 5 once the link is
                        // lost. The message always says 60, not the seconds left.
                        for (int i = 0; i < 60; i++) {
                            logger.log(Level.INFO, "FlightState " + flightState);
                            if (!SystemManager.getInstance().isConnected()) {
                                reply = "{ \"error\" : \"device disconnected within uploading\", \"error_code\" : 5 }\n";
                                outToClient.writeBytes(reply);
                                break;
                            }

                            if (flightState == 0) {
                                break;
                            }
                            logger.log(Level.INFO, "Doing land");

                            SystemManager.getInstance().land();

                            reply = "{ \"error\" : \" preflight waiting " + String.valueOf(60) + "\", \"error_code\" : 11 }\n";
                            outToClient.writeBytes(reply);

                            sleep(1000);
                        }

                    }

                    // Flashing continues only while connected and at flightState 0. After 60
                    // rounds still in flight the client gets code 12, and a lost link ends the
                    // request with no further reply.
                    if (SystemManager.getInstance().isConnected()) {
                        if (flightState != 0) {
                            reply = "{ \"error\" : \"preflight didn't wait\", \"error_code\" : 12 }\n";
                            outToClient.writeBytes(reply);
                            continue;
                        }
                    } else {
                        continue;
                    }
                    //-------------------------------------//

                    _flashingMode = ESP_FLASHING_MODE;
                    // The extension decides the target: x.hex goes to STM, while x.bin and any
                    // other name go to ESP.
                    if (fwInfo.firmware.endsWith(".hex")) {
                        _flashingMode = STM_FLASHING_MODE;
                    }
                    if (fwInfo.firmware.endsWith(".bin")) {
                        _flashingMode = ESP_FLASHING_MODE;
                    }

                    switch (_flashingMode) {
                        case ESP_FLASHING_MODE:
                            int packetsDelayMs = 6;
                            // 11 ms between packets while a controller is connected, 6 ms
                            // otherwise.
                            if (ControllerManager.getInstance().isControllerConnected()) {
                                packetsDelayMs = 11;
                            } else {
                                packetsDelayMs = 6;
                            }
                            // ESP flashing runs through EspMavUpdater. The ESP sender created next
                            // is not started here, only if the updater later calls
                            // updateNotRespond.
                            updater.flashFirmware(file, packetsDelayMs);

                            _sender = FirmwareDataSenderFactory.getInstance().tryToCreateEspFirmwareSender(file);

                            if (_sender != null) {
                                _sender.addListener(instance);
                            }

                            break;
                        case STM_FLASHING_MODE:
                            _sender = FirmwareDataSenderFactory.getInstance().tryToCreateStmFirmwareSender(file);
                            if (_sender != null) {
                                _sender.addListener(instance);
                            }

                            // The STM sender is started at once; on refusal the queued error lines
                            // are written up to the "stop" marker and the request ends.
                            if (!_startSender()) {
                                // отказ пересылаем клиенту до маркера "stop"
                                while (!(reply = responceQueue.poll()).equals("stop")) {
                                    outToClient.writeBytes(reply);
                                }
                                continue;
                            }
                            break;
                    }
                    // Stays blocked for the upload; firmwareDataSenderFinished and the refusal
                    // paths of _startSender unlock it.
                    ManualController.getInstance().blockManualControl();

                    // пересылаем клиенту ответы до маркера "stop"
                    while (true) {
                        // Polls every 10 ms. The loop ends only when some callback queues "stop",
                        // so every outcome path must add it.
                        if (responceQueue.isEmpty()) {
                            Thread.sleep(10);
                            continue;
                        }
                        reply = responceQueue.poll();
                        if (reply.equals("stop")) {
                            break;
                        }
                        outToClient.writeBytes(reply);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

    }
    ServerThread serverThread;

    /**
     * Registers for flight state and ESP updater events but does not open the port. start() must
     * be called, and only once, since a Thread can be started a single time.
     */
    private FirmwareUpdateServer() {
        statusFirmware = FirmwareStatus.CONTINUE_FIRMWARE;
        SystemManager.getInstance().addListener(this);
        serverThread = new ServerThread();
        updater = EspMavUpdater.getInstance();
        updater.addListener(this);
    }

    private static FirmwareUpdateServer instance = null;

    /**
     * Created lazily on the first call; ServerThread passes this same instance to the sender as
     * its listener.
     */
    public static FirmwareUpdateServer getInstance() {
        if (instance == null) {
            instance = new FirmwareUpdateServer();
        }
        return instance;
    }

    public void start() {
        serverThread.start();
    }
}
