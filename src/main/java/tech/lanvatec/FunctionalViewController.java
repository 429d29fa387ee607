/*
 * Builds a side panel, loaded from an FXML layout, that previews the selected frame, edits frame
 * delays one at a time or by percentage for a multi-selection, and plays the frames back as a
 * timed preview. setContext registers this object with the ContextManager, and selection changes
 * then arrive through setSelectedIndexes, which fills selectedDelaySec and lastIndexCell for the
 * delay handlers, the editor and playback. Playback runs on a daemon PreviewThread that posts
 * setCurrentIndexCell calls to the FX thread, optionally plays mixed audio or shows a three-second
 * countdown before recording. isPlayPreview blocks most edit controls while a preview runs.
 */
package tech.lanvatec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Acts as listener for context, key, record-with-preview, licence-state and file-change events;
 * most key and context callbacks are empty, and only selection, frame added, image modified,
 * record start/stop and licence state change its behaviour.
 */
public class FunctionalViewController extends HBox
        implements ContextManager.ContextManagerListener, KeyPressedHelper.KeyEventListener, ContextManager.RecordWithPreviewListener, PreferencesManager.StateProgramListener, ContextManager.FileChangedListener {

    /**
     * Null until setContext is called; every click handler, the slider listener and the preview
     * thread dereference it, so setContext must run before the user can interact with the panel.
     */
    public ContextManager contextManager;
    public Button plusDelayButton;
    public Button minusDelayButton;
    public TextField changeDelayTextField;
    public ImageView previewSnapshotImageView;
    public Label frameLengthLabel;
    /**
     * True from startPreviewThread until the current preview thread finishes; navigation, delete,
     * edit, delay buttons and the slider ignore input while it is set, while Play then acts as
     * Stop.
     */
    private boolean isPlayPreview = false;
    private ResourceBundle bundle;
    /**
     * Last delay applied by setValueForChangedDelay, used as the fallback when a typed or stepped
     * value ends at zero or below; starts at 1 from the constructor.
     */
    private double lastValue;
    public Slider percentDelay;
    public HBox allSelectingHBox;
    public VBox changeSingleDelayVBox;
    public TextField averageDelayTextField;
    public ImageView applyChangeDelay;
    public ImageView editImageView;
    public ImageView previousCellImageView;
    public ImageView playImageView;
    public ImageView nextCellImageView;
    public ImageView deleteImageView;
    public HBox previewHBox;
    public HBox delayMainHBox;
    Logger logger = Logger.getLogger("MainLogger");
    /**
     * Delays of the selected frames captured in setSelectedIndexes, in selection order; the slider
     * always scales these stored originals, so moving it from 150 to 200 gives 2x the original,
     * not 2x the 1.5x value.
     */
    ArrayList<Double> selectedDelaySec = new ArrayList<>();
    /**
     * DecimalFormat rounds half-even by default and writes the locale's decimal separator, which
     * is why every use below replaces a comma with a dot before parsing.
     */
    DecimalFormat df = new DecimalFormat("#.#"); // форматирование до 1 (одного) знака после запятой

    /**
     * Null until the first stateProgramChange callback; Play and recordStart only start a preview
     * when it equals ACTIVATE, otherwise they show a licence error.
     */
    PreferencesManager.StateProgram stateProgram;
    private ArrayList<FunctionalViewControllerListener> listeners;

    /**
     * Using this node as both root and controller makes FXMLLoader inject the public fx:id fields
     * into this object, so it must run before any field such as frameLengthLabel is touched; a
     * load failure is rethrown unchecked and aborts construction.
     */
    private void loadFxml() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("Functional_View.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    private void initImageToImageView() {
        Utils.settingImageView(editImageView, "images/edit.png", 50,50);
        Utils.settingImageView(previousCellImageView, "images/prev.png", 50,50);
        Utils.settingImageView(playImageView, "images/play.png", 50,50);
        Utils.settingImageView(nextCellImageView, "images/next.png", 50,50);
        Utils.settingImageView(deleteImageView, "images/delete_image.png", 50,50);
        Utils.settingImageView(applyChangeDelay, "images/apply.png", 50,50);
    }

    private void setText() {
        frameLengthLabel.setText(bundle.getString("change_delay"));
    }

    public FunctionalViewController() {
        loadFxml();
        listeners = new ArrayList<>();
        // The bundle control comes from PreferencesManager, so the language is fixed when the
        // panel is built; setText is the only place the label text is set.
        bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
        PreferencesManager.getInstance().addStateProgramListener(this);

        setText();

        initImageToImageView();

        // Initial layout: the multi-selection delay row is hidden and unmanaged so it takes no
        // space until more than one frame is selected.
        isPlayPreview = false;
        previewSnapshotImageView.setVisible(true);
        allSelectingHBox.setVisible(false);
        allSelectingHBox.setManaged(false);
        changeSingleDelayVBox.setPrefWidth(100);
        setImageViewSize();
        lastValue = 1;

        // Enter in either delay field applies the typed value, the same path as the apply icon.
        changeDelayTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                setValueForChangedDelay(false, true);
            }
        });
        averageDelayTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                setValueForChangedDelay(false, true);
            }
        });

        // The preview stays out of layout until snapshotAdded marks it managed.
        previewSnapshotImageView.setManaged(false);

        nextCellImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Frame navigation is ignored during playback; the event is consumed either way so
                // it does not reach parent nodes.
                if (!isPlayPreview) {
                    contextManager.forwardSwitch();
                }
                event.consume();
            }
        });
        previousCellImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isPlayPreview) {
                    contextManager.backSwitch();
                }
                event.consume();
            }
        });
        minusDelayButton.setOnAction(event -> {
            if (!isPlayPreview) {
                setValueForChangedDelay(false, false);
            }
        });
        plusDelayButton.setOnAction(event -> {
            if (!isPlayPreview) {
                setValueForChangedDelay(true, false);
            }
        });

        deleteImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isPlayPreview) {
                    // Deletion only happens when the confirmation dialog returns true from the yes
                    // button.
                    boolean _yesBtnIsPressed = Utils.showErrorWithButton(bundle.getString("delete_frame_request_title"), bundle.getString("delete_frame_request_header"),
                            bundle.getString("delete_frame_request_content"), Alert.AlertType.CONFIRMATION);
                    if (_yesBtnIsPressed) {
                        contextManager.deleteSelectedSnapshot();
                    }
                }
                event.consume();
            }
        });

        playImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The same icon toggles: a running preview is stopped, otherwise playback starts
                // in record-with-preview mode (no audio, countdown and record callbacks) or in
                // normal mode (audio, no callbacks).
                if (stateProgram == PreferencesManager.StateProgram.ACTIVATE) {
                    if (isPlayPreview) {
                        stopPreviewThread();
                    } else {
                        if (contextManager.stateAudioTimelineIsRecordWithPreviewEvent()) {
                            startPreviewThread(false, true);
                        } else {        // обычное проигрывание
                            startPreviewThread(true, false);
                        }
                    }
                } else {
                    Utils.showErrorWithButton(bundle.getString("unable_to_play_cartoon"),
                            bundle.getString("missing_licence"),
                            bundle.getString("enter_key_licence"), Alert.AlertType.ERROR);
                }
                event.consume();
            }
        });

        editImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Editing requires at least one frame and a saved project; an empty project path
                // string means unsaved, so listeners are asked to save instead of opening the
                // editor.
                if (contextManager.getListSnapshot().size() != 0) {
                    if (!isPlayPreview) {
                        if (ProjectLoaderManager.getInstance().getCurrentFileProject().toString().equals("")) {
                            NeedSaveProjectEvent();
                        } else {
                            startEditImage();
                        }
                    }
                }
                event.consume();
            }
        });

        applyChangeDelay.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!isPlayPreview) {
                    setValueForChangedDelay(false, true);
                }
                event.consume();
            }
        });

        // Percentage scale from 1 to 300 that snaps to its tick marks; 100 means the original
        // delays.
        percentDelay.setShowTickMarks(true);
        percentDelay.setShowTickLabels(true);
        percentDelay.setMin(1);
        percentDelay.setMax(300);
        percentDelay.setBlockIncrement(50);
        percentDelay.setMajorTickUnit(25);
        percentDelay.setMinorTickCount(2);
        percentDelay.setSnapToTicks(true);

        percentDelay.valueProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> changed, Number oldValue, Number newValue) {
                // For each captured delay, value = delay × percent / 100, raised to at least 0.1
                // and rounded to one decimal, e.g. 0.4 at 150 gives 0.6000000000000001 and then
                // 0.6, and 0.1 at 50 gives 0.05, raised to 0.1. The counter i pairs
                // selectedDelaySec with getIndexesSelectedCells by position, so both lists must
                // keep the same order, and each frame is updated on its own.
                if (!isPlayPreview) {
                    int i = 0;
                    for (double delay : selectedDelaySec) {
                        double value = delay * newValue.doubleValue() / 100;
                        System.out.println("NewValue: " + newValue.doubleValue() + " OldValue " + oldValue.doubleValue());
                        System.out.println("Value: " + value);
                        System.out.println("Delay: " + delay);
                        if (value < 0.1) {
                            value = 0.1;
                        }
                        value = new Double(df.format(value).replace(",", ".")); // delete 5 after ....5 because change format to #.#
                        String result = String.format("%.1f", value).replace(",", ".");

                        // With several frames selected the average field ends up showing the value
                        // computed for the last selected frame.
                        if (selectedDelaySec.size() == 1) {
                            changeDelayTextField.setText(String.valueOf(result));
                        } else {
                            averageDelayTextField.setText(String.valueOf(result));
                        }
                        ArrayList<Integer> index = new ArrayList<>();
                        index.add(contextManager.getIndexesSelectedCells().get(i));
                        contextManager.changeDelayData(index, new Double(result));
                        i++;
                    }
                }
            }
        });
    }

    /**
     * Opens the editor on the last selected frame, whose file lives in the project's snapshot
     * directory under its snapshot name.
     */
    public void startEditImage() {
        String name = contextManager.getItemByIndex(lastIndexCell).getSnapshotName();
        Path path = Paths.get(ProjectLoaderManager.getInstance().directorySnapshot + "/" + name);
        EditorSnapshot editorSnapshot = new EditorSnapshot(path, contextManager.getItemByIndex(lastIndexCell).getSnapshotImage());
        editorSnapshot.startChanges();
    }


    public void addListener(FunctionalViewControllerListener listener) {
        // Null and already registered listeners are ignored, so each listener is notified once per
        // event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * True while the countdown is running; cleared when it reaches zero or by the current preview
     * thread's cleanup, and the timer task does nothing once it is false.
     */
    private boolean startDelayed = true;

    Timer timerForDelayedStart;

    /**
     * Ticks every 1000 ms starting at once, showing 3, 2 and 1 icons on the play button and then
     * the stop icon before cancelling itself. The counter lives in a one-element array because the
     * anonymous task and lambdas cannot assign a captured local. An existing timer is reused
     * rather than replaced.
     */
    private void timerForDelayedStart() {
        if (timerForDelayedStart == null) {
            startDelayed = true;
            timerForDelayedStart = new Timer();
        }
        int[] i = {3};
        timerForDelayedStart.schedule(new TimerTask() {
            @Override
            public void run() {
                if (startDelayed) {
                    Platform.runLater(() -> {
                        if (i[0] == 3) {
                            Utils.settingImageView(playImageView, "images/three.png", 50,50);
                        } else if (i[0] == 2) {
                            Utils.settingImageView(playImageView, "images/two.png", 50,50);
                        } else if (i[0] == 1) {
                            Utils.settingImageView(playImageView, "images/one.png", 50,50);
                        }
                        System.out.println("Set new value in playButton");
                        i[0]--;
                        System.out.println("Decrement");
                    });
                    if (i[0] <= 0) {
                        startDelayed = false;
                        Platform.runLater(() -> {
                            Utils.settingImageView(playImageView, "images/stop.png", 50,50);
                        });
                        timerForDelayedStart.cancel();
                        timerForDelayedStart = null;
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Filled by PreviewThread.run from the context; index 0 drives mixed playback and its stop, so
     * it stays null until a preview has run.
     */
    AudioManager[] audioManagers = new AudioManager[Configs.AUDIO_TRACKS_COUNT];
    /**
     * Volatile because the running thread compares itself with this field to learn whether it is
     * still the current preview.
     */
    volatile PreviewThread previewThread = null;

    /**
     * Interrupting wakes the thread from its sleep, and its own cleanup then resets isPlayPreview;
     * the icon is also reset here so the button changes right away.
     */
    private void stopPreviewThread() {
        System.out.println("stopPreviewThread");
        if (previewThread != null) {
            previewThread.interrupt();
        }
        // Empty until a preview has run.
        if (audioManagers[0] != null)
            audioManagers[0].stopMixed();

        Platform.runLater(() -> {
            Utils.settingImageView(playImageView, "images/play.png", 50,50);
        });
    }

    /**
     * Does nothing when there are no frames. A running preview is interrupted when it is
     * replaced, and isPlayPreview is set before the start so clicks during playback are ignored.
     */
    private void startPreviewThread(boolean needPlayAudio, boolean needCallBackToRecord) {
        if (contextManager.getListSnapshot().size() != 0) {
            Platform.runLater(() -> {
                Utils.settingImageView(playImageView, "images/stop.png", 50,50);
            });

            PreviewThread replaced = previewThread;
            isPlayPreview = true;
            previewThread = new PreviewThread(needPlayAudio, needCallBackToRecord);
            // Interrupted once the new thread is in place, so its cleanup sees it was replaced.
            if (replaced != null) {
                replaced.interrupt();
            }
            previewThread.start();
        }
    }

    public void setupRemapKey() {
        KeyPressedHelper.getInstance().addListener(this);
    }

    /**
     * A null context is ignored and leaves the previous one in place.
     */
    public void setContext(ContextManager context) {
        if (context != null) {
            contextManager = context;
            contextManager.addListenerContextManager(this);
            contextManager.addRecordWithPreviewListener(this);
            contextManager.addFileChangedListener(this);
        }
    }

    /**
     * With one frame selected, the single field is parsed and either stepped by 0.1 (a decrement
     * only applies above 0.1) or, for typed input, replaced by lastValue when zero or below. With
     * several frames, buttons step each frame's own stored delay, and typed input applies the
     * average field to all of them, ignoring values not above zero. Text that is not a number
     * makes parseDouble throw NumberFormatException.
     */
    private void setValueForChangedDelay(boolean isIncrement, boolean isKeyPressed) {
        if (contextManager.getIndexesSelectedCells().size() == 1) {
            double value = Double.parseDouble(changeDelayTextField.getText());
            if (!isKeyPressed) {
                if (isIncrement) {
                    value += 0.1;
                } else {
                    if (value > 0.1) {
                        value += -0.1;
                    }
                }
            } else {
                if (value <= 0.0) {
                    value = lastValue;
                }
            }
            // Rounds float noise to one decimal, e.g. 0.2 + 0.1 = 0.30000000000000004 becomes 0.3.
            value = new Double(df.format(value).replace(",", "."));
            String result = String.format("%.1f", value).replace(",", ".");
            lastValue = value;
            changeDelayTextField.setText(String.valueOf(result));
            contextManager.changeDelayData(contextManager.getIndexesSelectedCells(), new Double(result));
        } else {
            if (!isKeyPressed) {
                for (int i = 0; i < contextManager.getIndexesSelectedCells().size(); i++) {

                    int id = contextManager.getIndexesSelectedCells().get(i);
                    double value = contextManager.getListSnapshot().get(id).getDelaySec();
                    if (isIncrement) {
                        value += 0.1;
                    } else {
                        value += -0.1;
                    }
                    if (value <= 0.0) {
                        // Inside the loop lastValue is the new delay of the previously processed
                        // frame, so a frame stepped from 0.1 to 0.0 takes that frame's value, or
                        // the older lastValue for the first frame.
                        value = lastValue;
                    }
                    value = new Double(df.format(value).replace(",", "."));
                    lastValue = value;
                    ArrayList<Integer> indexList = new ArrayList<>();
                    indexList.add(id);
                    String result = String.format("%.1f", value).replace(",", ".");
                    contextManager.changeDelayData(indexList, new Double(result));
                }
            } else {
                double value = Double.parseDouble(averageDelayTextField.getText());
                if (value > 0.0) {
                    value = new Double(df.format(value).replace(",", "."));
                    String result = String.format("%.1f", value).replace(",", ".");
                    contextManager.changeDelayData(contextManager.getIndexesSelectedCells(), new Double(result));
                }
            }
        }
    }



    private void setImageViewSize() {
    }

    /**
     * Expects at least one index, since the last one is read with get(size - 1); that last index
     * becomes lastIndexCell, the preview image and the single field value.
     */
    @Override
    public void setSelectedIndexes(ArrayList<Integer> indexesCells, boolean needSetDefaultValue) {
        selectedDelaySec.clear();
        for (Integer index : indexesCells) {
            selectedDelaySec.add(contextManager.getItemByIndex(index).getDelaySec());
        }
        lastIndexCell = indexesCells.get(indexesCells.size() - 1);

        Image im = contextManager.getItemByIndex(lastIndexCell).getSnapshotImage();
        previewSnapshotImageView.setImage(im);
        changeDelayTextField.setText(selectedDelaySec.get(selectedDelaySec.size() - 1).toString());

        if (needSetDefaultValue) {
            // Resetting the slider to 100 fires its listener when the value changes, which
            // rewrites the selected delays at their captured values.
            percentDelay.setValue(100);
        }
        // More than one frame switches to the average field and slider layout; a single frame
        // shows the direct field and wider single-delay box.
        if (indexesCells.size() > 1) {
            changeDelayTextField.setManaged(false);
            changeDelayTextField.setVisible(false);
            allSelectingHBox.setManaged(true);
            allSelectingHBox.setVisible(true);
            changeSingleDelayVBox.setPrefWidth(100);
            percentDelay.setPrefWidth(100);
            delayMainHBox.setPrefWidth(250);
            averageDelayTextField.setText(String.valueOf(calculateAverageDelay(indexesCells)));

        } else {
            changeDelayTextField.setManaged(true);
            changeDelayTextField.setVisible(true);
            allSelectingHBox.setManaged(false);
            allSelectingHBox.setVisible(false);
            delayMainHBox.setPrefWidth(550);
            percentDelay.setPrefWidth(150);
            changeSingleDelayVBox.setPrefWidth(200);
        }
    }

    /**
     * Mean of the stored delays, rounded to one decimal through a formatted string, e.g. 0.4, 0.6
     * and 0.8 give 1.8 / 3, then 0.6.
     */
    private double calculateAverageDelay(ArrayList<Integer> indexes) {
        double averageDelay = 0.0f;
        ArrayList<SnapshotModel> snp = contextManager.getListSnapshot();
        for (int index : indexes) {
            averageDelay += snp.get(index).getDelaySec();
        }
        averageDelay =  averageDelay / (indexes.size());
        String result = String.format("%.1f", averageDelay).replace(",", ".");
        averageDelay = new Double(result);

        return averageDelay;
    }

    /**
     * Index of the last selected frame; the preview starts there and the editor opens it.
     */
    private int lastIndexCell;

    @Override
    public void changeDelay(double newDelay, int idItem) {

    }

    /**
     * Size applied to the preview only by imageModified.
     */
    int width = 500;
    int height = 340;
    @Override
    public void snapshotAdded(SnapshotModel snapshotModel) {
        // The first added frame brings the preview into layout, and each new frame replaces the
        // image shown.
        previewSnapshotImageView.setManaged(true);
        if (snapshotModel != null) {
            previewSnapshotImageView.setImage(snapshotModel.getSnapshotImage());
        }
    }

    @Override
    public void imageModified(SnapshotModel snapshotModel) {
        if (snapshotModel != null) {
            previewSnapshotImageView.setImage(snapshotModel.getSnapshotImage());
            previewHBox.setPrefHeight(height);
            previewSnapshotImageView.setFitHeight(height);
            previewSnapshotImageView.setFitWidth(width);
            previewSnapshotImageView.prefHeight(height);
            previewSnapshotImageView.prefWidth(width);
        }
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
    public void leftArrowKeyPressed() {

    }

    @Override
    public void rightArrowKeyPressed() {

    }

    @Override
    public void spaceKeyPressed() {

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

    @Override
    public void recordStart(int trackIndex) {
        // Запустить проигрывание ленты предпросмотра с задержкой 3 секунды, перее стартом команды записи
        // The preview is gated by the licence state, as the Play button gates it.
        if (stateProgram == PreferencesManager.StateProgram.ACTIVATE) {
            // Recording always uses the callback mode: no audio, a three-second countdown, then
            // previewStartEvent before frames advance.
            startPreviewThread(false, true);
        } else {
            Utils.showErrorWithButton(bundle.getString("unable_to_play_cartoon"),
                    bundle.getString("missing_licence"),
                    bundle.getString("enter_key_licence"), Alert.AlertType.ERROR);
        }
    }

    @Override
    public void previewStart() {

    }

    @Override
    public void previewStop() {

    }

    @Override
    public void recordStop(int trackIndex) {
        // Остановить проигрывание ленты предпросмотра
        stopPreviewThread();
    }

    @Override
    public boolean stateAudioTimelineIsRecordWithPreview() {
        // This panel never reports the record-with-preview state itself.
        return false;
    }

    @Override
    public void stateProgramChange(PreferencesManager.StateProgram stateProgram) {
        this.stateProgram = stateProgram;
    }

    public interface FunctionalViewControllerListener {
        /**
         * Called when editing is requested for a project that has not been saved yet.
         */
        void NeedSaveProject();
    }

    private void NeedSaveProjectEvent() {
        for (FunctionalViewControllerListener listener : listeners) {
            listener.NeedSaveProject();
        }
    }

    /**
     * Daemon thread, so an unfinished preview does not keep the JVM running.
     */
    public class PreviewThread extends Thread {

        private boolean _needPlayAudio;
        private boolean _needCallBackToRecord;

        public PreviewThread(boolean needPlayAudio, boolean needCallBackToRecord) {
            _needPlayAudio = needPlayAudio;
            _needCallBackToRecord = needCallBackToRecord;
            setDaemon(true);
        }

        @SuppressWarnings("BusyWait")
        @Override
        public void run() {
            try {
                System.out.println("PreviewThread started");

                for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
                    audioManagers[i] = contextManager.getAudioManager(i);
                }

                ArrayList<SnapshotModel> list = contextManager.getListSnapshot();
                int index = lastIndexCell;

                // Playback starts at the last selected frame, or at frame 0 when that is the last
                // frame; startTime sums the delays before it, e.g. delays 0.5, 0.5, 1.0 starting
                // at frame 1 give 0.5.
                double sumDelay = contextManager.getTotalDelayInSecond();
                double startTime = 0.0;
                if (index == list.size() - 1) index = 0;
                for (int i = 0; i < index; i++) {
                    startTime += list.get(i).getDelaySec();
                }

                boolean hasAudio = false;
                for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
                    // Audio plays when any track has at least one file.
                    hasAudio |= (audioManagers[i].getPathToFiles().size() != 0);
                }

                if (_needPlayAudio && hasAudio)
                {
                    // Audio starts at the frame's time offset and lasts for the rest of the total
                    // delay.
                    double duration = sumDelay - startTime;
                    audioManagers[0].playMixed(startTime, duration);
                }

                int startIndex = index;
                Platform.runLater(() -> {
                    contextManager.setCurrentIndexCell(startIndex);
                });

                // The 3000 ms sleep matches the countdown's three one-second ticks, after which
                // the record side is told the preview has started.
                if (_needCallBackToRecord) {
                    timerForDelayedStart();
                    Thread.sleep(3000);

                    contextManager.previewStartEvent();
                }

                while (index != list.size()) {
                    long currentTime = System.currentTimeMillis();

                    // The deadline is taken before posting to the FX thread, so that post does not
                    // lengthen the frame. getDelaySec is multiplied by 1000 to get milliseconds, so
                    // 0.4 gives 400.
                    long nextStart = currentTime + (long) (list.get(index).getDelaySec() * 1000.0);

                    int finalIndex = index;
                    Platform.runLater(() -> {
                        contextManager.setCurrentIndexCell(finalIndex);
                    });
                    index++;

                    // Sleeping until the deadline rather than for the raw delay keeps the
                    // per-frame timing from drifting with loop overhead.
                    Thread.sleep(nextStart - System.currentTimeMillis());
                }

                // In record mode the thread holds one more period equal to the last frame's delay
                // before ending.
                if (_needCallBackToRecord){
                    index--;
                    long waitingMs = (long) (list.get(index).getDelaySec() * 1000.0);
                    System.out.println("_needCallBackToRecord waiting sec: " + String.valueOf((float)waitingMs/1000));
                    Thread.sleep(waitingMs );
                }

            } catch (InterruptedException interruptedException) {
                System.out.println("startPreviewThread interrupted");
                logger.log(Level.WARNING, interruptedException.getMessage());
            }

            // A replaced preview leaves the countdown, the icon and isPlayPreview to the new one.
            boolean current = previewThread == this;
            if (current) {
                startDelayed = false;
                if (timerForDelayedStart != null) {
                    timerForDelayedStart.cancel();
                    timerForDelayedStart = null;
                }
            }

            Platform.runLater(() -> {

                if (_needCallBackToRecord) {
                    // previewStopEvent is sent for any callback-mode thread, even one that was
                    // replaced.
                    contextManager.previewStopEvent();
                }

                if (current)
                    Utils.settingImageView(playImageView, "images/play.png", 50,50);
            });
            System.out.println("PreviewThread finished, isPlayPreview = false");
            // Only the current thread clears isPlayPreview, so a replaced thread cannot unblock
            // the controls while its successor plays.
            if (current)
                isPlayPreview = false;
        }
    }

}
