/*
 * Shows a live webcam feed in a JavaFX HBox and turns captured or loaded images into SnapshotModel
 * frames that it adds to the shared ContextManager. The layout comes from Camera_View.fxml, and
 * this object is both the root and the controller of that layout. A background timer polls the
 * attached webcams; when the list changes, the combo box is refilled on the FX thread and its last
 * entry is selected. That selection opens the device and binds the preview to a new WebCamService.
 * Snapshots come from a thumbnail click, the space key or the time-lapse timer, and all of them
 * read the context given to setContext.
 */
package tech.lanvatec;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamLock;
import com.github.sarxos.webcam.WebcamResolution;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class CameraViewController extends HBox implements ContextManager.ContextManagerListener, AudioMicrophones.AudioMicrophonesListener, KeyPressedHelper.KeyEventListener {
    private ContextManager contextManager;

    public String cameraListPromptText = "Choose Camera";
    public ImageView cameraImageView;
    public ImageView blueprintImageView;
    public CheckBox blueprintCheckBox;
    public Webcam webCam = null;
    public BufferedImage grabbedImage;
    public Label cameraInfoLabel;
    public ComboBox<WebCamInfo> cameraComboBox;
    public Spinner<Double> delaySpinner;
    public Button restartCameraButton;
    public Label frameLengthLabel;
    public ImageView snapshotImageView;
    public ImageView loadImageImageView;
    public ImageView timeLapseImageView;
    private ResourceBundle bundle;
    private int lastIndexCell;
    /**
     * -1 matches no combo index, so the first selection always opens a camera.
     */
    private int initializedWebCamIndex = -1;
    private double delay_sec;
    /**
     * Toggled on the FX thread by the time-lapse click and read by the timer thread on each tick.
     */
    private boolean startTimeLapse = false;
    private Timer timerForTimeLapse;
    private Timer cameraListUpdateTimer;
    /**
     * Static, so it is shared by every instance; the constructor sets it to HD and each new
     * WebCamService receives it.
     */
    public static WebcamResolution resolution;
    private Thread cameraThread = null;
    private volatile boolean cameraThreadRunning = false;
    private WebCamService webCamService = null;
    Logger logger = Logger.getLogger("MainLogger");
    MediaPlayer mediaPlayer;

    private void loadFxml() {
        // Creation FXMLLoader and load Camera_View.fxml
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("Camera_View.fxml"));
        // The FXML fills this HBox and injects its fx:id controls into the public fields here, so
        // any code that touches those controls must run after load().
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // Wrapping the IOException makes a missing or broken layout fail the constructor
            // instead of leaving the fields null.
            throw new RuntimeException(exception);
        }
    }

    private void setText() {
        cameraInfoLabel.setText(bundle.getString("choose_camera"));
        blueprintCheckBox.setText(bundle.getString("blueprint"));
        frameLengthLabel.setText(bundle.getString("frame_length"));
        restartCameraButton.setText(bundle.getString("restart_camera"));
    }

    /**
     * Cancels both timers first so no further captures or camera polls are scheduled, then stops
     * the running preview service.
     */
    public void stopAll() {
        if (timerForTimeLapse != null) {
            timerForTimeLapse.cancel();
        }
        if (cameraListUpdateTimer != null) {
            cameraListUpdateTimer.cancel();
        }
        if (webCamService != null && webCamService.isRunning()) {
            webCamService.cancel();
        }
        if (cameraThread != null) {
            cameraThreadRunning = false;
            try {
                cameraThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                logger.log(Level.WARNING, e.getMessage());
            }
        }
    }

    private void initImageToImageView() {
        Utils.settingImageView(snapshotImageView, "images/snapshot.png", 80, 80);
        Utils.settingImageView(loadImageImageView, "images/load_image.png", 50, 50);
        Utils.settingImageView(timeLapseImageView, "images/timelapse_start.png", 50, 50);
    }

    public CameraViewController() {
        String musicFile = "take_snapshot.mp3";
        // The sound file is resolved against the process working directory, not the classpath.
        Media sound = new Media(new File(musicFile).toURI().toString());
        mediaPlayer = new MediaPlayer(sound);
        // Order matters: the layout must load before setText and the listeners use the injected
        // controls, and the bundle must exist before setText.
        loadFxml();
        bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
        setText();
        initImageToImageView();
        resolution = WebcamResolution.HD;
        delay_sec = 1.0;
        cameraComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // The value can be null while the items are being replaced, so only a real selection
            // opens a camera.
            if (newValue != null) {
                int indexToInit = newValue.getWebCamIndex();
                System.out.println("Selected WebCam Index: " + indexToInit + ": WebCam Name:" + newValue.getWebCamName());
                initializeWebCam(indexToInit);
            }
        });
        cameraListUpdateTimer = new Timer();
        // Runs on the timer's own thread, first after 3000 ms and then every 1000 ms, until
        // stopAll cancels it.
        cameraListUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateCameraSelectionComboBox();
            }
        }, 3000, 1000);
        // Listen for focus changes.  When focus is removed, commit the value.
        delaySpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // The typed value is committed only on focus loss, so text the user leaves without
            // pressing Enter is still parsed into the spinner.
            if (newValue)     // focus gained
                return;

            commitEditorText(delaySpinner);
        });
        restartCameraButton.setOnAction(event -> {
            if (webCam != null) {
                WebcamLock webcamLock = webCam.getLock();
                // Unlocks only when the lock is held.
                if (webcamLock.isLocked()) {
                    webcamLock.unlock();
                }
            }
        });
        blueprintCheckBox.setOnAction((event -> {
            if (blueprintCheckBox.isSelected()) {
                // With no frame at lastIndexCell the overlay is cleared; opacity 0.6 lets the
                // chosen frame show through the live feed.
                SnapshotModel frame = contextManager.getItemByIndex(lastIndexCell);
                blueprintImageView.setImage(frame == null ? null : frame.getSnapshotImage());
                cameraImageView.setOpacity(0.6);
            } else {
                cameraImageView.setOpacity(1);
            }
        }));
        snapshotImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                takeSnapshotAndSet();
                // Consuming the click stops it from reaching parent handlers.
                event.consume();
            }
        });
        timeLapseImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Each click toggles the mode; stopping cancels the timer here, so a quick restart
                // gets a fresh timer with one capture task.
                startTimeLapse = !startTimeLapse;
                if (startTimeLapse) {
                    Utils.settingImageView(timeLapseImageView, "images/timelapse_stop.png", 50, 50);
                    timerForTimeLapse();
                } else {
                    Utils.settingImageView(timeLapseImageView, "images/timelapse_start.png", 50, 50);
                    timerForTimeLapse.cancel();
                    timerForTimeLapse = null;
                }
                event.consume();
            }
        });
        loadImageImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                File file = selectFileForLoad();
                if (file != null) {
                    SnapshotModel snpModel = new SnapshotModel();
                    try {
                        Image image = Utils.getInstance().loadImage(file.toPath());
                        // The delay is read from the spinner at load time, so each frame keeps the
                        // value current when it was added.
                        delay_sec = delaySpinner.getValue();
                        // The loaded file gets the next sequence id, just as a camera capture
                        // does.
                        snpModel.setSnapshot(image, nextSeqId(), delay_sec);
                        contextManager.addDataToList(snpModel);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        logger.log(Level.WARNING, exception.getMessage());
                    }
                }
                event.consume();
            }
        });
    }

    /**
     * Parses the editor text through the value factory's converter and stores the result; a
     * non-editable spinner or a missing factory or converter leaves the value as it is.
     */
    private <T> void commitEditorText(Spinner<T> spinner) {
        if (!spinner.isEditable())
            return;
        String text = spinner.getEditor().getText();
        SpinnerValueFactory<T> valueFactory = spinner.getValueFactory();
        if (valueFactory != null) {
            StringConverter<T> converter = valueFactory.getConverter();
            if (converter != null) {
                T value = converter.fromString(text);
                valueFactory.setValue(value);
            }
        }
    }

    private void timerForTimeLapse() {
        // A timer that still exists is reused, and the new task is added beside any task it
        // already holds.
        if (timerForTimeLapse == null) {
            timerForTimeLapse = new Timer();
        }
        timerForTimeLapse.schedule(new TimerTask() {
            @Override
            public void run() {
                if (startTimeLapse) {
                    // The capture goes through runLater because it touches FX controls and the
                    // media player, which this timer thread must not do directly.
                    Platform.runLater(() -> {
                        takeSnapshotAndSet();
                        System.out.println("timerForTimeLapse takeSnapshotAndSet");
                    });
                } else {
                    // A tick that comes during a stop ends only this task: the timer field is
                    // the FX thread's.
                    cancel();
                }
            }
        }, 0, (long) (delaySpinner.getValue() * 1000));
    }

    private File selectFileForLoad() {
        FileChooser fileChooser = new FileChooser();
        //Set extension filter for jpg,png file
        fileChooser.setTitle("Open Document");
        FileChooser.ExtensionFilter extFilter =
                new FileChooser.ExtensionFilter("Image files (*.jpg),(*png)", "*.jpg", "*png");
        fileChooser.getExtensionFilters().add(extFilter);
        //Show open file dialog
        File file = fileChooser.showOpenDialog(new Stage());
        return file;
    }

    public void setupRemapKey() {
        KeyPressedHelper.getInstance().addListener(this);
    }

    public void takeSnapshotAndSet() {
        // Stopping before playing rewinds the shutter sound, so each shot plays it from the start
        // even if the last one is still playing.
        mediaPlayer.stop();
        mediaPlayer.play();
        try {
            Image image = takeSnapshot();
            SnapshotModel snpModel = new SnapshotModel();
            delay_sec = delaySpinner.getValue();
            snpModel.setSnapshot(image, nextSeqId(), delay_sec);
            contextManager.addDataToList(snpModel);
        } catch (Exception ex) {
            // Any failure, such as having no camera open yet, is only logged, and no frame is
            // added.
            logger.log(Level.SEVERE, "Failed to add new column in timeline.", ex);
        }
    }

    /**
     * The last frame's seqId plus one, as pasted frames are numbered, so after a delete a new
     * frame takes no id (and file name) that a frame still holds.
     */
    private int nextSeqId() {
        ArrayList<SnapshotModel> frames = contextManager.getListSnapshot();
        // The id is one past the last frame's id, not the frame count: ids 0, 1, 4 give 5, and an
        // empty list gives 0.
        return frames.isEmpty() ? 0 : frames.get(frames.size() - 1).getSeqId() + 1;
    }

    private Image takeSnapshot() {
        // The AWT frame is kept in grabbedImage and converted to an FX image for the model.
        grabbedImage = webCam.getImage();
        return SwingFXUtils.toFXImage(grabbedImage, null);
    }

    private void updateCameraSelectionComboBox() {
        // Each option's index is its position in Webcam.getWebcams(), which initializeWebCam later
        // uses to look the device up again.
        int webCamCounter = 0;
        ObservableList<WebCamInfo> options = FXCollections.observableArrayList();
        for (Webcam webcam : Webcam.getWebcams()) {
            WebCamInfo webCamInfo = new WebCamInfo();
            webCamInfo.setWebCamIndex(webCamCounter);
            webCamInfo.setWebCamName(webcam.getName());
            options.add(webCamInfo);
            webCamCounter++;
        }
        boolean camerasUpdated = false;
        // A change counts as an update when the count differs or any name differs at the same
        // position; two cameras that swap places are also caught by the name check.
        if (cameraComboBox.getItems().size() == options.size()) {
            for (int i = 0; i < cameraComboBox.getItems().size(); i++) {
                if (!cameraComboBox.getItems().get(i).getWebCamName().equals(options.get(i).getWebCamName())) {
                    camerasUpdated = true;
                    break;
                }
            }
        } else {
            camerasUpdated = true;
        }

        if (camerasUpdated) {
            System.out.println("Numbers of camera - " + options.size());
            // The items are replaced on the FX thread; this method itself runs on the polling
            // timer thread.
            Platform.runLater(() -> {
                cameraComboBox.setItems(options);
                cameraComboBox.setPromptText(cameraListPromptText);
                if (!options.isEmpty())
                    cameraComboBox.setValue(options.get(options.size() - 1));
            });
        }
    }

    private void initializeWebCam(int webCamIndex) {

        // Reselecting the open camera keeps its running service instead of restarting it; another
        // device at that index is opened.
        Webcam device = Webcam.getWebcams().get(webCamIndex);
        // The index is compared first, then the device object by identity, so a different camera
        // now at the same index is still reopened.
        if (initializedWebCamIndex == webCamIndex && webCam == device) {
            System.out.println("Camera already initialized: " + webCamIndex);
            return;
        }
        // The previous device is closed before the field is switched to the new one.
        if (webCam != null && webCam.isOpen())
            webCam.close();

        System.out.println("Initialize Camera - " + webCamIndex);
        webCam = device;
        System.out.println("Name initial web cam - " + webCam.getName() + ". WebCamIndex = " + webCamIndex);
        // The old service is cancelled before it is replaced, so two streams do not feed the
        // preview at once.
        if (webCamService != null && webCamService.isRunning()) {
            webCamService.cancel();
        }
        webCamService = new WebCamService(webCam, resolution);
        // Binding makes the preview follow every frame the service publishes; it is done on the FX
        // thread.
        Platform.runLater(() -> cameraImageView.imageProperty().bind(webCamService.valueProperty()));
        webCamService.start();
        initializedWebCamIndex = webCamIndex;
    }

    /**
     * A null context is ignored; otherwise this view registers for selection and data callbacks.
     */
    public void setContext(ContextManager context) {
        if (context != null) {
            contextManager = context;
            contextManager.addListenerContextManager(this);
        }
    }

    @Override
    public void setSelectedIndexes(ArrayList<Integer> indexesCells, boolean needSetDefaultValue) {
        // The last entry of the selection is used, so [2, 5] gives 5; that frame becomes the
        // blueprint when the overlay is on.
        lastIndexCell = indexesCells.get(indexesCells.size() - 1);
        if (blueprintCheckBox.isSelected()) {
            blueprintImageView.setImage(contextManager.getListSnapshot().get(lastIndexCell).getSnapshotImage());
        }
    }

    /**
     * This callback and the other ContextManager callbacks below have empty bodies, so delay
     * changes, additions, clears and deletions leave this view as it is.
     */
    @Override
    public void changeDelay(double newDelay, int idItem) {

    }

    @Override
    public void snapshotAdded(SnapshotModel snapshotModel) {

    }

    @Override
    public void clearData() {

    }

    @Override
    public void deleteSnapshotById(int idItem) {

    }

    @Override
    public void recalculateWidthAudioTimeline() {

    }

    @Override
    public void audioAdded(int trackIndex, ArrayList<File> files) {

    }

    @Override
    public void SetListMicro(ArrayList<String> listMicro) {
        if (listMicro.size() != 0) {
        }
    }

    /**
     * Of the key callbacks, only the space key does anything here; the arrow, shift and ctrl
     * callbacks have empty bodies.
     */
    @Override
    public void leftArrowKeyPressed() {

    }

    @Override
    public void rightArrowKeyPressed() {

    }

    @Override
    public void spaceKeyPressed() {
        // The space key captures a frame exactly as a click on the snapshot icon does.
        takeSnapshotAndSet();
    }

    @Override
    public void shiftKeyPressed() {

    }

    @Override
    public void shiftKeyReleased() {

    }

    @Override
    public void ctrlKeyPressed() {

    }

    @Override
    public void ctrlKeyReleased() {

    }
}
