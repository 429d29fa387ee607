/*
 * Builds and drives a JavaFX timeline strip: a row of snapshot thumbnail cells above per-track
 * rows of audio cells, whose widths are scaled so each clip lines up with the snapshot delays it
 * spans. Snapshot cells follow ContextManager callbacks for added, deleted, retimed, selected and
 * changed snapshots. Audio work is an asynchronous chain of callbacks: a chosen or recorded file
 * is converted, the track is concatenated, durations are read, and only then is a cell styled,
 * sized and appended. Per-track state enums decide which branch each callback takes, so a
 * callback's meaning depends on the state set by whoever started that step. Each audio row is kept
 * ending with its record and add buttons, and when concatenation leaves more than one track with
 * audio a mixer runs while the add buttons show a loader.
 */
package tech.lanvatec;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Acts as its own FXML root and controller and implements every listener it registers for, so
 * asynchronous audio results and context events all arrive as methods on this one object.
 */
public class TimelineController extends HBox implements ContextManager.ContextManagerListener,
        AudioMetadata.AudioMetadataListener,
        AudioConverter.AudioConverterListener,
        AudioConcat.AudioConcatListener,
        KeyPressedHelper.KeyEventListener,
        ContextManager.RecordWithPreviewListener,
        ContextManager.FileChangedListener,
        AudioTracksMixer.AudioTracksMixerListener {

    Logger logger = Logger.getLogger("MainLogger");
    /**
     * Notified of snapshot count changes and of recording start and finish; addListener below
     * skips null and already registered listeners.
     */
    private ArrayList<TimelineControllerListener> listeners = new ArrayList<>();

    public void addListener(TimelineControllerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    /**
     * TimelineSummaryUpdated receives the number of snapshot cells after each add or delete; the
     * recording hooks default to doing nothing, so a listener implements only what it needs.
     */
    public interface TimelineControllerListener {
        void TimelineSummaryUpdated(int sizeSnapshotList);
        default void TimelineAudioRecordStarted(){}
        default void TimelineAudioRecordFinished(){}
    }
    /**
     * Public so FXMLLoader can inject them from Timeline_View.fxml; the per-track arrays below are
     * filled from the fields ending in 0 and 1 after loading.
     */
    public HBox snapshotTimelineHBox;
    public HBox timelineAudioMainHBox0;
    public HBox timelineAudioMainHBox1;
    public ScrollPane timelineScrollPane;
    public ImageView newAudioImageView0;
    public ImageView newAudioImageView1;
    public ImageView recordingImageView0;
    public ImageView recordingImageView1;
    private ImageView[] newAudioImageView = new ImageView[Configs.AUDIO_TRACKS_COUNT];
    private ImageView[] recordingImageView = new ImageView[Configs.AUDIO_TRACKS_COUNT];
    private HBox[] timelineAudioMainHBox = new HBox[Configs.AUDIO_TRACKS_COUNT];
    /**
     * Side length in pixels of the record and add buttons, also used as the height of an emptied
     * audio row.
     */
    private int BUTTONS_SIZE_PX = 25;

    /**
     * Fixed at 130 pixels in the constructor; heightColumn is derived from it and the first
     * snapshot's aspect ratio.
     */
    private final double widthColumn;
    private double heightColumn;
    private ContextManager contextManager;
    /**
     * Running sum of snapshot delays in seconds: increased in setNewCell, decreased in
     * deleteSnapshotById and reset to zero by clearTimeline.
     */
    private double timeMark;
    /**
     * True until the first snapshot cell is built, so only the first image fixes the column
     * height.
     */
    private Boolean isInitialTimeline;
    final Background selectedBackground = new Background(new BackgroundFill(Color.web("2edf84",1), CornerRadii.EMPTY,  Insets.EMPTY));
    final Background unselectedBackground = new Background(new BackgroundFill(Color.WHITE,  CornerRadii.EMPTY,  Insets.EMPTY));
    /**
     * Width of one snapshot cell as measured by setScrollShift and read by converted.
     */
    private double cellWidthForScroll =0;
    /**
     * Set only while a mouse click makes its cell current, telling setScrollShift not to move the
     * view.
     */
    private boolean itemSelectedMouse;
    /**
     * Per-track state arrays, each read by a different callback to pick its branch; a state must
     * be set before the asynchronous step it guards is started, or the callback takes the wrong
     * branch.
     */
    StateAddedAudio[] audioStates = new StateAddedAudio[Configs.AUDIO_TRACKS_COUNT];
    StateGettingMetadata [] stateGettingMetadata = new StateGettingMetadata[Configs.AUDIO_TRACKS_COUNT];
    StateConvertingAndConcat[] stateConverting = new StateConvertingAndConcat[Configs.AUDIO_TRACKS_COUNT];
    StateGettingListMetadata[] stateGettingListMetadata = new StateGettingListMetadata[Configs.AUDIO_TRACKS_COUNT];
    private final ResourceBundle bundle;
    /**
     * Set while a project's saved audio is being loaded back in; it changes how cell ids are
     * chosen, triggers a new concatenation once all queued cells are placed, and makes the next
     * width refresh report the load as finished.
     */
    private boolean []isProjectAudioLoaded = new boolean[Configs.AUDIO_TRACKS_COUNT];
    /**
     * The audio cell last acted on per track; the REMOVE branch renumbers cells starting from its
     * id. Each starts as a placeholder cell with id 0.
     */
    CellForAudioTimeline[] audioMouseSelectedCell  = new CellForAudioTimeline[Configs.AUDIO_TRACKS_COUNT];
    /**
     * One AudioManager per track, created with its track index and handed to the context in
     * setContext.
     */
    private final AudioManager[] audioManagers = new AudioManager[Configs.AUDIO_TRACKS_COUNT];
    ContextMenu copyMenu;
    /**
     * FIFO per track of cells whose clip duration is known but which are not yet placed;
     * AudioDurationComputed enqueues and the ADDING_NEW_CELL branch of AudioListDurationComputed
     * polls one per list result.
     */
    Queue<HelperForAddedNewAudioCell>[] queueForAddingCell = new Queue[Configs.AUDIO_TRACKS_COUNT];
    private String pathToPlusAddAudioImage = "images/add_audio.png";
    /**
     * Non-null only while a mix of several tracks runs; while it is set, the calls that restore
     * the add image are skipped, so the loader stays until TracksMixingCompleted clears it.
     */
    private AudioTracksMixer audioMixer = null;
    /**
     * True when the file handed to startAudioConvert comes from the microphone; its name is then
     * kept instead of gaining a timestamp suffix.
     */
    private boolean isRecord = false;
    /**
     * Timestamp pattern appended to converted file names, so adding the same file twice gives two
     * distinct names.
     */
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
    /**
     * Indexes of snapshot cells that currently carry selectedBackground, so the next selection can
     * clear exactly those.
     */
    ArrayList<Integer> indexesSelectedCells = new ArrayList<>();
    Label currentNameLabel;

    /**
     * What a click on a track's add button means: open the add menu (DEFAULT), stop a plain
     * recording (RECORDING) or stop a recording tied to the preview (RECORDING_WITH_PREVIEW); the
     * record button also reads it.
     */
    enum StateAddedAudio {
        RECORDING,
        RECORDING_WITH_PREVIEW,
        DEFAULT
    }
    /**
     * Selects the branch of AudioDurationComputed; only ADDING_NEW_CELL does any work there.
     */
    enum StateGettingMetadata{
        UNKNOWN,
        REPLACE,
        ADDING_NEW_CELL
    }
    /**
     * Selects what ConvertFinished and AudioConcatenationCompleted do once the converter and the
     * concatenation of a track report back.
     */
    enum StateConvertingAndConcat {
        UNKNOWN,
        REPLACE,
        ADDING_NEW_CELL,
        REMOVE
    }
    /**
     * Selects whether AudioListDurationComputed only resizes existing cells (REFRESH) or places
     * the next queued cell (ADDING_NEW_CELL).
     */
    enum StateGettingListMetadata{
        UNKNOWN,
        REFRESH,
        ADDING_NEW_CELL
    }
    /**
     * Holds a cell for the audio timeline and the name of the audio shown in it.
     */
    private static class HelperForAddedNewAudioCell {
        CellForAudioTimeline cell;
        String nameAudio;

        HelperForAddedNewAudioCell(CellForAudioTimeline cell, String nameAudio){
            this.cell = cell;
            this.nameAudio = nameAudio;
        }
    }

    /**
     * Loads the FXML first so the injected views exist; everything after it reads them, so this
     * order must stay. An IOException from loading is rethrown unchecked.
     */
    public TimelineController() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("Timeline_View.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // Managers, placeholder selected cells and queues are created before any handler below can
        // use them.
        for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
            audioManagers[i] = new AudioManager(i);
            audioMouseSelectedCell[i] = new CellForAudioTimeline(0);
            queueForAddingCell[i] = new LinkedList<>();
        }

        // Only tracks 0 and 1 have views in the FXML, so the arrays are wired by hand.
        newAudioImageView[0] = newAudioImageView0;
        recordingImageView[0] = recordingImageView0;
        timelineAudioMainHBox[0] = timelineAudioMainHBox0;
        newAudioImageView[1] = newAudioImageView1;
        recordingImageView[1] = recordingImageView1;
        timelineAudioMainHBox[1] = timelineAudioMainHBox1;

        HBox.setHgrow(timelineScrollPane, Priority.ALWAYS);
        timelineScrollPane.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
        this.bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());

        for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
            stateGettingMetadata[i] = StateGettingMetadata.UNKNOWN;
            stateConverting[i] = StateConvertingAndConcat.UNKNOWN;
            stateGettingListMetadata[i] = StateGettingListMetadata.UNKNOWN;
            // Record and add buttons start hidden and take no layout space; snapshotAdded reveals
            // the add buttons once a snapshot exists, and updateStateCellForIncludeAudio shows the
            // record button.
            recordingImageView[i].setVisible(false);
            recordingImageView[i].setManaged(false);
            Utils.settingImageView(recordingImageView[i], "images/record_audio.png", BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);

            newAudioImageView[i].setVisible(false);
            newAudioImageView[i].setManaged(false);
            audioStates[i] = StateAddedAudio.DEFAULT;
            if(audioMixer == null)
                Utils.settingImageView(newAudioImageView[i], pathToPlusAddAudioImage, BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
            // Copy of the loop index, so each handler captures its own track.
            int trackIndex = i;
            // Add button click: in DEFAULT a menu opens at the cursor; in either recording state
            // the recording stops, and for the preview variant the context is told too so the
            // preview can stop. The event is consumed so parent nodes do not also handle it.
            newAudioImageView[i].addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                if(audioStates[trackIndex] == StateAddedAudio.DEFAULT){
                    ContextMenu contextMenu = createContextMenuForAudioTimeline(trackIndex);
                    contextMenu.show(newAudioImageView[trackIndex], event.getScreenX(), event.getScreenY());
                }
                else if(audioStates[trackIndex] == StateAddedAudio.RECORDING) {
                    stopRecordAudio(trackIndex);
                }
                else if(audioStates[trackIndex] == StateAddedAudio.RECORDING_WITH_PREVIEW){
                    stopRecordAudio(trackIndex);
                    contextManager.recordStopEvent(trackIndex);
                }
                event.consume();
            });
            // Record button click: a plain recording starts at once, while a preview recording
            // only asks the context to start and previewStart later begins the actual recording.
            recordingImageView[i].addEventHandler(MouseEvent.MOUSE_CLICKED, event ->{
                if (audioStates[trackIndex] == StateAddedAudio.RECORDING) {
                    startRecordAudio(trackIndex);
                    if (audioManagers[trackIndex].isStartRecord) // not after the save prompt alone
                        Utils.settingImageView(newAudioImageView[trackIndex], "images/stop.png", BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
                }
                else if(audioStates[trackIndex] == StateAddedAudio.RECORDING_WITH_PREVIEW) {
                    contextManager.recordStartEvent(trackIndex);
                }
            });
        }

        widthColumn = 130;
        timeMark = 0;
        isInitialTimeline = true;
        itemSelectedMouse = false;

        // Turns vertical wheel motion into horizontal scrolling: deltaY divided by the strip width
        // becomes a change in Hvalue, so deltaY 40 over a 2000 px strip moves Hvalue back by 0.02.
        // Only events with no horizontal component are converted.
        timelineScrollPane.setOnScroll(event -> {
            if (event.getDeltaX() == 0 && event.getDeltaY() != 0) {
                timelineScrollPane.setHvalue(timelineScrollPane.getHvalue() - (event.getDeltaY() / snapshotTimelineHBox.getWidth()));
            }
        });
        // The copy/insert menu is built once and reused; a left click on a snapshot cell hides it.
        copyMenu = createContextMenuForSnapshotTimeline();

        snapshotTimelineHBox.setOnContextMenuRequested(event -> {
            copyMenu.show(snapshotTimelineHBox, event.getScreenX(), event.getScreenY());
        });
    }

    /**
     * Two items, labelled for copy and insert, that forward to the context's copyObject and
     * insertCopyObjects; what gets copied is decided there.
     */
    private ContextMenu createContextMenuForSnapshotTimeline() {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem copyItem = new MenuItem("Копировать");
        MenuItem insertItem = new MenuItem("Вставить");
        contextMenu.getItems().addAll(copyItem, insertItem);

        copyItem.setOnAction(e -> {
            contextManager.copyObject();
        });

        insertItem.setOnAction(e -> {
            contextManager.insertCopyObjects();
        });
        return contextMenu;
    }

    /**
     * Recording needs a saved project, because the audio goes under a directory named after the
     * project file without its extension. Without one, checkSaveProject prompts to save and this
     * click only saves; recording starts on a later click.
     */
    private void startRecordAudio(int trackIndex) {
        if (!ProjectLoaderManager.getInstance().getCurrentFileProject().toString().equals("")) {
            Utils.settingImageView(newAudioImageView[trackIndex], "images/stop.png", BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
            // The record button is dimmed and disabled so a second start cannot begin while one
            // runs.
            recordingImageView[trackIndex].setOpacity(0.5);
            recordingImageView[trackIndex].setDisable(true);
            // Marks the next converted file as a recording, so startAudioConvert keeps its name.
            isRecord = true;
            File fileProj = new File(ProjectLoaderManager.deleteExtension(ProjectLoaderManager.getInstance().getCurrentFileProject().toString()));
            audioManagers[trackIndex].record(fileProj);

            for (var l: listeners)
                l.TimelineAudioRecordStarted();
        } else {
            checkSaveProject();
        }
    }

    /**
     * Returns true when the project already has a file or the user saves it now; saving also
     * creates every track's audio directory. Declining or cancelling the file dialog returns false
     * and puts every track back to DEFAULT, hiding any record buttons.
     */
    private boolean checkSaveProject() {
        if (ProjectLoaderManager.getInstance().getCurrentFileProject().toString().equals("")) {
            boolean willSave = showErrorStartRecording();
            if (willSave) {
                File file = ProjectLoaderManager.getInstance().selectFileForSave();
                // An empty path means the save dialog was cancelled.
                if (!Objects.equals(file.toString(), "")) {
                    ProjectLoaderManager.getInstance().saveAs(file, contextManager);
                    for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
                        audioManagers[i].createDirectoryForAudio(file);
                    }
                    return true;
                } else {
                    for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
                        setStaticState(i);
                    }
                }
            } else {
                for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
                    setStaticState(i);
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * When stopRec returns a file with an empty path the track just returns to DEFAULT. Otherwise
     * the recording goes through the same conversion chain as a chosen file, and listeners hear
     * that recording finished.
     */
    private void stopRecordAudio(int trackIndex) {
        recordingImageView[trackIndex].setOpacity(1);
        recordingImageView[trackIndex].setDisable(false);
        File recAudio = audioManagers[trackIndex].stopRec();
        if (!recAudio.toString().equals("")) {
            startAudioConvert(trackIndex, recAudio);
            for (var l: listeners)
                l.TimelineAudioRecordFinished();
        }
        else {
            if(audioMixer == null)
                Utils.settingImageView(newAudioImageView[trackIndex], pathToPlusAddAudioImage, BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
            setStaticState(trackIndex);
        }
    }

    /**
     * Registers the scroll pane and this controller with the shared key helper and installs its
     * press and release handlers; the arrow, shift and ctrl methods at the end fire only after
     * this call.
     */
    public void setupRemapKey() {
        KeyPressedHelper.getInstance().setScrollPane(timelineScrollPane);
        KeyPressedHelper.getInstance().addListener(this);
        KeyPressedHelper.getInstance().KeyPressedEvent();
        KeyPressedHelper.getInstance().KeyReleasedEvent();
    }

    /**
     * Returns a track to DEFAULT, hiding its record button and restoring the add image unless a
     * mix is running.
     */
    private void setStaticState(int trackIndex) {
        audioStates[trackIndex] = StateAddedAudio.DEFAULT;
        updateStateCellForIncludeAudio(trackIndex, audioStates[trackIndex]);
    }

    /**
     * Returns true only when the user confirms with OK; any other button returns false.
     */
    private boolean showErrorStartRecording() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("");
        alert.setHeaderText(bundle.getString("error_record_new_file"));

        Optional<ButtonType> option = alert.showAndWait();

        if (option.get() == ButtonType.OK) {
            return true;
        } else return false;
    }

    /**
     * Method set image from path in ImageView
     *
     * @param imageView - view where set image,
     * @param pathToImage - image path
     */
    private void setImageInImageView(ImageView imageView, String pathToImage) {
        Image image = new Image(Main.class.getResourceAsStream(pathToImage));
        imageView.setImage(image);
    }

    /**
     * Both recording states show the record button and turn the add button into a cancel button;
     * DEFAULT hides the record button again.
     */
    private void updateStateCellForIncludeAudio(int trackIndex, StateAddedAudio state) {
        if (state == StateAddedAudio.RECORDING || state == StateAddedAudio.RECORDING_WITH_PREVIEW) {
            recordingImageView[trackIndex].setVisible(true);
            recordingImageView[trackIndex].setManaged(true);
            Utils.settingImageView(newAudioImageView[trackIndex], "images/cancel_recording.png", BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
        } else {
            recordingImageView[trackIndex].setVisible(false);
            recordingImageView[trackIndex].setManaged(false);
            if(audioMixer == null)
                Utils.settingImageView(newAudioImageView[trackIndex], pathToPlusAddAudioImage, BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
        }
    }

    /**
     * Methods return list of double value, which contain time delay from Snapshots
     * @return Returns list values of delay from created Snapshots.
     */
    private ArrayList <Double> getListDelay()
    {
        // Order matches the snapshot cells, which is the order calculateWidth walks through.
        ArrayList <SnapshotModel> list = contextManager.getListSnapshot();
        ArrayList <Double> listTimeDelay = new ArrayList<>();
        for (var snm: list)
            listTimeDelay.add(snm.getDelaySec());
        return listTimeDelay;
    }

    /**
     * Sets REFRESH before asking for durations, so the answer in AudioListDurationComputed only
     * resizes cells. Durations are read again from the files only when the track has files and
     * changeAudioFile is set; otherwise the cached list is reported back.
     */
    private void refreshWidthAudioCell(int trackIndex)
    {
        AudioMetadata audioMetadata = new AudioMetadata(this);
        stateGettingListMetadata[trackIndex] = StateGettingListMetadata.REFRESH;

        if(audioManagers[trackIndex].changeAudioFile && audioManagers[trackIndex].getPathToFiles().size() > 0){
            audioMetadata.requestAudioListDurations(trackIndex, audioManagers[trackIndex].getPathToFiles());
        }
        else {
            audioMetadata.setCachedListDuration(trackIndex);
        }
    }

    /**
     * Method recalculate widths audios accordingly with time duration of the audios and
     * time delay of snapshots.
     * @param listDurationsAudio - list duration from every audio cell
     * @return list widths for every audio cell
     */
    private ArrayList<Double> calculateWidth(ArrayList<Double> listDurationsAudio)
    {
        ArrayList<Double> listTimeDelay = getListDelay();
        ArrayList<Double> widthCells = new ArrayList<>();
        System.out.println("snapshotTimelineHBox.getWidth=" + snapshotTimelineHBox.getWidth());
        double waprev = 0;
        // w is the width of one snapshot cell, taking all cells as equal, and each snapshot's
        // delay is mapped onto that width.
        double w = snapshotTimelineHBox.getWidth() / snapshotTimelineHBox.getChildren().size();
        // iterator is the snapshot the previous clip ended in, deltaL the seconds of it already
        // used, resprev the pixels already handed out, and waprev the part of the previous clip's
        // width inside its last snapshot.
        int iterator = 0;
        double resprev = 0;
        double deltaL = 0;
        double totalWidthSnapshot = snapshotTimelineHBox.getWidth();
        for(var Lc: listDurationsAudio)
        {
            double sum = -deltaL;
            double dkp = 0;
            int kp = 0;
            // With a single snapshot each clip is scaled by that one delay and capped at one cell:
            // with delay 4 s and w 130, a 2 s clip gets 65 px and a 6 s clip 130 px.
            if(listTimeDelay.size() == 1)
            {
                if(Lc < listTimeDelay.get(0))
                {
                    double dL = (Lc / listTimeDelay.get(0)) * w;
                    widthCells.add(dL);
                    continue;
                }
                else
                {
                    double dL = w;
                    widthCells.add(dL);
                    continue;
                }
            }
            double dL = 0;
            double wa = 0;
            double respix = 0;
            // The clip runs past what is left of the current snapshot, so the loop adds whole
            // delays until it finds the snapshot kp where the clip ends. Example with delays 2, 2,
            // 2 s, w 100 and a first clip of 3 s: the loop stops at i 0 with sum 2 and kp 1,
            // giving dL 1, wa 50 and respix 50 + 0 + 100 − 0 − 0 = 150 px; deltaL becomes 1.
            if(Lc > listTimeDelay.get(iterator) - deltaL)
            {

                for (int i = iterator; i < listTimeDelay.size() - 1; i++) {
                    sum = sum + listTimeDelay.get(i);
                    dkp = (listTimeDelay.get(i + 1));
                    kp = i + 1;
                    if (sum <= Lc && (sum + dkp) >= Lc) {
                        deltaL = 0;
                        iterator = i + 1;
                        break;
                    }
                }
                dL = Lc - sum;
                wa = (dL / dkp) * w;
                respix = wa + (kp - 1) * w + (w - waprev) - resprev;
                deltaL += dL;
            }
            else
            {
                // The clip ends inside the current snapshot, so its width is just its share of
                // that snapshot's delay; after the 3 s clip above, a 0.5 s clip gets 0.5 / 2 × 100
                // = 25 px and deltaL grows to 1.5.
                sum = sum + listTimeDelay.get(iterator);
                dL = Lc;
                wa = (dL / listTimeDelay.get(iterator)) * w;
                respix = wa;
                deltaL += dL;
            }
            // Clamps the clip so the running total never passes the strip's width; a clip beyond
            // the end of the snapshots gets whatever width remains, which can be zero.
            if(totalWidthSnapshot < (respix + resprev))
            {
                respix = totalWidthSnapshot - resprev;
            }
            waprev = wa;
            resprev = resprev + respix;
            widthCells.add(respix);
        }
        return widthCells;
    }

    /**
     * Must run before the timeline is used, since menu actions and snapshot handling all call the
     * context. Registers this object for context, preview-recording and file-change events and
     * gives the context each track's AudioManager.
     */
    public void setContext(ContextManager context) {
        this.contextManager = context;
        this.contextManager.addListenerContextManager(this);
        this.contextManager.addRecordWithPreviewListener(this);
        this.contextManager.addFileChangedListener(this);
        for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++)
            contextManager.setAudioManager(i, audioManagers[i]);

    }

    /**
     * A new cell gets the id after the last cell's, or 0 for the first, so ids match positions
     * while cells are only appended. After setNewCell the new last cell is made current.
     */
    private void addNewItem() {
        CellForSnapshotTimeline cellForSnapshotTimeline = new CellForSnapshotTimeline(0);
        if (snapshotTimelineHBox.getChildren().size() != 0)
            cellForSnapshotTimeline.id = Objects.requireNonNull(getSnapshotCellByIndex(snapshotTimelineHBox.getChildren().size()-1)).id + 1;
        setNewCell(cellForSnapshotTimeline);
        cellForSnapshotTimeline.setOnMouseClicked(event -> {
                    if (event.getButton() == MouseButton.PRIMARY) {
                        // The flag brackets the call, so any setScrollShift it triggers leaves the
                        // view in place.
                        itemSelectedMouse = true;
                        contextManager.setCurrentIndexCell(cellForSnapshotTimeline.id);
                        itemSelectedMouse = false;
                        copyMenu.hide();
                    }
                });

        contextManager.setCurrentIndexCell(snapshotTimelineHBox.getChildren().size() - 1);
    }

    /**
     * Clamps x into [min, max]; used to keep a scroll value between 0 and 1.
     */
    private double constraint(double x, double min, double max){
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * Hvalue that centres cell id in the viewport: its left edge minus half of the free viewport
     * space, over the scrollable distance. With cell width 130, id 5, viewport 400 and strip 1300
     * px this is (650 − 135) / 900 ≈ 0.57.
     */
    private double converted(int id, double wh, double ws) {
        return (cellWidthForScroll * id - (ws - cellWidthForScroll)/2) / (wh - ws);
    }

    /**
     * Recomputes the cell width from the current strip, finds the cell's position by identity and
     * scrolls to centre it, clamped into 0..1; skipped while a mouse click made the selection.
     */
    private void setScrollShift(VBox cell) {
        if (!itemSelectedMouse) {
            cellWidthForScroll = snapshotTimelineHBox.getWidth() / snapshotTimelineHBox.getChildren().size();
            int i = 0;
            for (var node : snapshotTimelineHBox.getChildren()) {
                if (node == cell) {
                    double widthHbox = snapshotTimelineHBox.getWidth();
                    double widthScroll = timelineScrollPane.getWidth();
                    double buf = converted(i, widthHbox, widthScroll);
                    double normPosition = constraint(buf, 0, 1);
                    setScrollTimeline(normPosition);
                }
                i++;
            }
        }
    }

    /**
     * Empties the snapshot strip and each audio row, then puts the record and add buttons back as
     * the only children of each row, sized to the add button.
     */
    private void clearTimeline() {
        timeMark = 0;
        snapshotTimelineHBox.resize(0,200);
        if (snapshotTimelineHBox.getChildren().size() != 0)
            snapshotTimelineHBox.getChildren().clear();
        for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
            timelineAudioMainHBox[i].resize(0, BUTTONS_SIZE_PX);
            if (timelineAudioMainHBox[i].getChildren().size() != 0)
                timelineAudioMainHBox[i].getChildren().clear();
            timelineAudioMainHBox[i].getChildren().add(recordingImageView[i]);
            timelineAudioMainHBox[i].getChildren().add(newAudioImageView[i]);
            timelineAudioMainHBox[i].setPrefWidth(newAudioImageView[i].getFitWidth());
        }
    }

    /**
     * A null from the chooser means no file was picked, and the track goes back to DEFAULT;
     * otherwise the file enters the conversion chain.
     */
    private void addExistingAudioFile(int trackIndex) {
        File file = audioManagers[trackIndex].showWindowChooseAudioFile(false, -1);
        if (file != null) {
            startAudioConvert(trackIndex, file);
        } else {
            setStaticState(trackIndex);
        }
    }

    /**
     * Reached from AudioConcatenationCompleted once a new file has been converted and joined.
     * changeAudioFile is set so the next refresh reads durations from the files instead of the
     * cache.
     */
    private void setAudioFileInTimeline(int trackIndex) {
        audioManagers[trackIndex].changeAudioFile = true;
        File file = audioManagers[trackIndex].getLastSelectedAudioFile();
        if (file != null) {
            setAudioCell(trackIndex, file);
        }
    }

    /**
     * Builds a new menu on each click with three choices for the track: add an existing file,
     * record, or record together with the preview.
     */
    private ContextMenu createContextMenuForAudioTimeline(int trackIndex) {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem addExistedFileItem = new MenuItem(bundle.getString("add_existed_audio"));
        MenuItem recordItem = new MenuItem(bundle.getString("record_new_audio"));
        MenuItem recordWithPreview = new MenuItem(bundle.getString("record_with_preview"));
        contextMenu.getItems().addAll(addExistedFileItem, recordItem, recordWithPreview);

        // Shows a loader at once, and the chain ends by restoring the add image. An unsaved
        // project is first saved as in checkSaveProject, but a cancelled file dialog resets only
        // this track.
        addExistedFileItem.setOnAction(e->{
            Utils.settingImageView(newAudioImageView[trackIndex], "images/loader_gray_30px.gif", BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
            audioStates[trackIndex] = StateAddedAudio.DEFAULT;

            if (!ProjectLoaderManager.getInstance().getCurrentFileProject().toString().equals("")) {
                // Marks the next file as chosen rather than recorded, so it gains a timestamp
                // suffix.
                isRecord = false;
                addExistingAudioFile(trackIndex);
            } else {
                boolean willSave = showErrorStartRecording();
                if (willSave){
                    File file = ProjectLoaderManager.getInstance().selectFileForSave();
                    if (!file.toString().equals("")) {
                        ProjectLoaderManager.getInstance().saveAs(file, contextManager);
                        for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
                            audioManagers[i].createDirectoryForAudio(file);
                        }
                        isRecord = false;
                        addExistingAudioFile(trackIndex);
                    }
                    else {
                        setStaticState(trackIndex);
                        if(audioMixer == null)
                            Utils.settingImageView(newAudioImageView[trackIndex], pathToPlusAddAudioImage, BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
                    }
                }
            }
        });

        // Only switches the track into RECORDING; the recording itself starts from the record
        // button.
        recordItem.setOnAction(e->{
            audioStates[trackIndex] = StateAddedAudio.RECORDING;
            updateStateCellForIncludeAudio(trackIndex, audioStates[trackIndex]);
        });

        // Preview recording needs a saved project up front; the record button then only asks the
        // context to start.
        recordWithPreview.setOnAction(e->{
            if(checkSaveProject()){
                audioStates[trackIndex] = StateAddedAudio.RECORDING_WITH_PREVIEW;
                updateStateCellForIncludeAudio(trackIndex, audioStates[trackIndex]);
            }
        });

        return contextMenu;
    }

    /**
     * Builds a snapshot cell: a title row with the delay and a 1-based number, then the thumbnail
     * scaled to the column size. The image comes from the snapshot at cell.id, while the delay
     * shown and added to timeMark comes from the last snapshot in the context list; for an
     * appended snapshot both are the same one.
     */
    private void setNewCell(CellForSnapshotTimeline cell) {
        cell.setStyle("   -fx-border-color: black;\n" +
                "        -fx-border-insets: 0.5;\n" +
                "        -fx-border-width: 1;\n" +
                "        -fx-border-style: solid;");
        ArrayList<SnapshotModel> snapshotModels = contextManager.getListSnapshot();
        ImageView imageView = new ImageView(snapshotModels.get(cell.id).getSnapshotImage());

        // Converted to an AWT image only to read its pixel size for the column height.
        BufferedImage backImg = SwingFXUtils.fromFXImage(imageView.getImage(), null);
        setWidthColumn(backImg);

        snapshotTimelineHBox.setPrefHeight(heightColumn);
        // The strip's preferred width grows by one column per cell.
        snapshotTimelineHBox.setPrefWidth(snapshotTimelineHBox.getWidth() + widthColumn);

        imageView.setFitWidth(widthColumn);
        imageView.setFitHeight(heightColumn);
        Double delay =   snapshotModels.get(snapshotModels.size()-1).getDelaySec();
        timeMark = delay + timeMark;

        String textLabel = delay + " "+ bundle.getString("sec");
        Label delayLabel = new Label();
        delayLabel.setText(textLabel);
        Label idLabel = new Label();
        // The number shown is the cell's 1-based position; deleteSnapshotById rewrites it when
        // earlier cells are removed.
        idLabel.setText("№" + String.valueOf(snapshotTimelineHBox.getChildren().size()+1));

        HBox titles = new HBox();
        titles.setSpacing(10);
        titles.getChildren().add(delayLabel);
        titles.getChildren().add(idLabel);

        cell.getChildren().add(titles);

        cell.getChildren().add(imageView);
        cell.setAlignment(Pos.TOP_LEFT);
        snapshotTimelineHBox.getChildren().add(cell);

        double hLabel = titles.getHeight();
        double hLine = hLabel + heightColumn;
        snapshotTimelineHBox.setPrefHeight(hLine);

        isInitialTimeline = false;

        // Listeners get the new snapshot cell count.
        for (var l : listeners)
            l.TimelineSummaryUpdated(snapshotTimelineHBox.getChildren().size());
    }

    /**
     * Sets ADDING_NEW_CELL and asks for one file's duration; the answer arrives in
     * AudioDurationComputed.
     */
    private void setAudioCell(int trackIndex, File file) {
        stateGettingMetadata[trackIndex] = StateGettingMetadata.ADDING_NEW_CELL;
        AudioMetadata audioMetadata = new AudioMetadata(this);
        audioMetadata.requestAudioDuration(trackIndex, file.toPath());
    }

    /**
     * Records the cell as the track's current one and asks for the durations of all the track's
     * files, since the new cell's width depends on every clip before it; the cell itself waits in
     * queueForAddingCell.
     */
    private void addNewAudioCell(int trackIndex, CellForAudioTimeline cell, String nameAudio, long time) {
        audioMouseSelectedCell[trackIndex] = cell;
        stateGettingListMetadata[trackIndex] =  StateGettingListMetadata.ADDING_NEW_CELL;
        AudioMetadata audioMetadata = new AudioMetadata(this);
        audioMetadata.requestAudioListDurations(trackIndex, audioManagers[trackIndex].getPathToFiles());
    }

    /**
     * Only the first snapshot sets the height: heightColumn = 130 × h / w, so a 1920×1080 image
     * gives 73.125 px for that cell and every later one.
     */
    private void setWidthColumn(BufferedImage backImg) {
        if (isInitialTimeline) {
            double h = backImg.getHeight();
            double w = backImg.getWidth();
            double coef = h / w;
            heightColumn = widthColumn * coef;
        }
    }

    /**
     * layout() runs first so the scroll pane knows the current content width before Hvalue is set.
     */
    private void setScrollTimeline(double value) {
        timelineScrollPane.layout();
        timelineScrollPane.setHvalue(value);
    }

    /**
     * Returns null for an out-of-range index or a child that is not a snapshot cell.
     */
    private CellForSnapshotTimeline getSnapshotCellByIndex(int index) {
        if (snapshotTimelineHBox.getChildren().size() != 0 && index < snapshotTimelineHBox.getChildren().size()) {
            Node n = snapshotTimelineHBox.getChildren().get(index);
            if (n instanceof CellForSnapshotTimeline) {
                return (CellForSnapshotTimeline) n;
            }
            else return null;
        } else {
            return null;
        }
    }
    /**
     * Only emptiness is checked, so index must be below the row's child count; the record and add
     * buttons at the end of the row give null.
     */
    private CellForAudioTimeline getAudioCellByIndex(int trackIndex, int index) {
        if (timelineAudioMainHBox[trackIndex].getChildren().size() != 0) {
            Node n = timelineAudioMainHBox[trackIndex].getChildren().get(index);
            if (n instanceof CellForAudioTimeline) {
                return (CellForAudioTimeline) n;
            }
            else return null;
        } else {
            return null;
        }
    }

    /**
     * Clears the previous highlight, highlights each requested index that is not -1 and exists,
     * then scrolls to the middle entry of the request: for [2, 3, 4, 7] that is entry 4 / 2 = 2,
     * index 4. An empty list changes nothing.
     */
    @Override
    public void setSelectedIndexes(ArrayList<Integer> indexesCells, boolean needSetDefaultValue) {
        if (indexesCells.size() != 0) {
            for(int i = 0; i < indexesSelectedCells.size(); i ++) {
                CellForSnapshotTimeline cellTimeline = getSnapshotCellByIndex(indexesSelectedCells.get(i));
                if (cellTimeline != null) {
                    cellTimeline.setBackground(unselectedBackground);
                }
            }
            indexesSelectedCells.clear();

            for(int i = 0; i < indexesCells.size(); i ++) {
                if (indexesCells.get(i) != -1 && indexesCells.get(i) <= snapshotTimelineHBox.getChildren().size() - 1) {
                    CellForSnapshotTimeline cellTimeline = getSnapshotCellByIndex(indexesCells.get(i));
                    if (cellTimeline != null) {
                        indexesSelectedCells.add(indexesCells.get(i));
                        cellTimeline.setBackground(selectedBackground);
                    }
                }
            }

            int middleIndex = indexesCells.get(indexesCells.size() / 2);
            CellForSnapshotTimeline cellTimeline = getSnapshotCellByIndex(middleIndex);
            if (cellTimeline != null) {
                setScrollShift(cellTimeline);
            }
        }
    }

    /**
     * Finds the cell at position idItem and rewrites its delay label, the first label in its title
     * row; other cells and timeMark are left as they are.
     */
    @Override
    public void changeDelay(double newDelay, int idItem) {
        int i = 0; //Индекс, итератор
        for (var n:snapshotTimelineHBox.getChildren()) {
            if (i == idItem) {
               int j = 0;
               for (var ch: ((VBox)n).getChildren()) {
                   if (j == 0) {
                       HBox titles = (HBox) ch;
                       ((Label) titles.getChildren().get(0)).setText(String.valueOf(newDelay) + " " + bundle.getString("sec"));

                   }
                   j++;
               }
            }
            i++;
        }
    }

    /**
     * The add buttons appear once the timeline has a snapshot to align audio against.
     */
    @Override
    public void snapshotAdded(SnapshotModel snapshotModel) {
        for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
            newAudioImageView[i].setVisible(true);
            newAudioImageView[i].setManaged(true);
        }
        addNewItem();
    }

    @Override
    public void clearData() {
        clearTimeline();
    }

    /**
     * Subtracts the snapshot's delay from timeMark using the context list at idItem, removes the
     * cell, and shifts the id and number label of every later cell down by one: deleting position
     * 1 of four cells turns ids 2, 3 into 1, 2 and labels №3, №4 into №2, №3. Nothing happens when
     * the context list is empty.
     */
    @Override
    public void deleteSnapshotById(int idItem) {
        if(contextManager.getListSnapshot().size() != 0)
        {
            timeMark -= contextManager.getListSnapshot().get(idItem).getDelaySec();
            snapshotTimelineHBox.getChildren().remove(idItem);
            if (idItem < snapshotTimelineHBox.getChildren().size()) {
                for (int i = idItem; i < snapshotTimelineHBox.getChildren().size(); i++) {
                    CellForSnapshotTimeline cell = getSnapshotCellByIndex(i);
                    if (cell != null) {
                        cell.id -= 1;
                        CellForSnapshotTimeline item = (CellForSnapshotTimeline) snapshotTimelineHBox.getChildren().get(i);
                        HBox titles = (HBox) item.getChildren().get(0);
                        Label idLabel = (Label) titles.getChildren().get(1);
                        String textId = idLabel.getText().replace("№", "");
                        idLabel.setText("№" + String.valueOf(Integer.parseInt(textId) - 1));
                    } else {
                        Logger logger = Logger.getLogger("MainLogger");
                        logger.log(Level.SEVERE, "Failed to get cell timeline by index in deleteSnapshotById.");
                    }
                }
            }
            for (var l: listeners)
                l.TimelineSummaryUpdated(snapshotTimelineHBox.getChildren().size());
        }
    }

   /**
    * Resizes audio after snapshot timing changes, but only if some track has files; tracks 0 and 1
    * are both refreshed on the FX thread.
    */
   @Override
    public void recalculateWidthAudioTimeline() {
       boolean recalc = false;
       for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++){
           if (audioManagers[i].getPathToFiles().size() != 0)
               recalc = true;
        }

       if (recalc) {
           Platform.runLater(() -> {
               refreshWidthAudioCell(0);
               refreshWidthAudioCell(1);
               System.out.println("refreshWidthAudioCell");
           });
       }
   }

    /**
     * Called when saved audio is loaded into the project: marks the track as loading, shows the
     * loader and asks for each file's duration, and each reply adds one queued cell.
     */
    @Override
    public void audioAdded(int trackIndex, ArrayList<File> files) {
        isProjectAudioLoaded[trackIndex] = true;
        Utils.settingImageView(newAudioImageView[trackIndex], "images/loader_gray_30px.gif", BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
        for(File file: files)
            setAudioCell(trackIndex, file);
    }

    /**
     * Does work only in ADDING_NEW_CELL. The duration is divided by 1000 before being added to the
     * track's total in seconds: 8 s already on the track plus 3000 gives 11 s, which exceeds a 10
     * s snapshot total and is rejected.
     */
    @Override
    public void AudioDurationComputed(int trackIndex, long duration, File file) {
        switch (stateGettingMetadata[trackIndex]){
            case ADDING_NEW_CELL:
                audioManagers[trackIndex].changeAudioFile = false;
                CellForAudioTimeline cell;
                // During project loading several durations arrive before any cell is placed, so
                // the queue length gives the id: the first file gets 0, the next 1, and so on.
                // Otherwise the id follows the last audio cell, found at size − 3 because the row
                // ends with the two buttons.
                if (isProjectAudioLoaded[trackIndex]){
                    if (queueForAddingCell[trackIndex].size() == 0){
                        cell = new CellForAudioTimeline(0);
                    }
                    else{
                        cell = new CellForAudioTimeline(queueForAddingCell[trackIndex].size());
                    }
                    System.out.println("Add new cell after load. Id - " + cell.id);
                }
                else{
                    if (timelineAudioMainHBox[trackIndex].getChildren().size() > 2) {
                        int previousCellId = Objects.requireNonNull(getAudioCellByIndex(trackIndex, timelineAudioMainHBox[trackIndex].getChildren().size() - 3)).id;
                        cell = new CellForAudioTimeline(previousCellId + 1);
                    } else {
                        cell = new CellForAudioTimeline(0);
                    }
                }

                // Audio that with the new clip is longer than the total snapshot delay is rejected:
                // the file is dropped from the manager, the track is joined again without it (which
                // mixes the tracks again) and the remaining cells are resized.
                if (audioManagers[trackIndex].getTotalDurationAudio() + duration / 1000.0 > contextManager.getTotalDelayInSecond()) {
                    audioManagers[trackIndex].cancelAddAudio(cell.id);
                    audioManagers[trackIndex].saveConcatFile();
                    stateConverting[trackIndex] = StateConvertingAndConcat.REPLACE;
                    new AudioConcat(trackIndex, this, ProjectLoaderManager.getInstance().directoryAudio[trackIndex].getAbsoluteFile());
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setContentText(bundle.getString("error_add_new_audio_duration"));
                        alert.show();
                    });
                    if (audioManagers[trackIndex].getPathToFiles().size() != 0) refreshWidthAudioCell(trackIndex);
                } else {
                    // Queued in arrival order; AudioListDurationComputed takes them out in the
                    // same order.
                    HelperForAddedNewAudioCell helper = new HelperForAddedNewAudioCell(cell, file.getName());
                    queueForAddingCell[trackIndex].add(helper);
                    addNewAudioCell(trackIndex, cell,file.getName(), duration);
                }
            case UNKNOWN:
                break;
        }
    }

    /**
     * Result of a duration list request; the branch depends on which method made the request.
     */
    @Override
    public void AudioListDurationComputed(int trackIndex, ArrayList<Double> durations) {
        logger.log(Level.WARNING,"Durations list for track index = " + trackIndex + " received: " + durations);
        switch (stateGettingListMetadata[trackIndex]){
            case REFRESH:
                // An empty reply falls back to the manager's stored durations.
                if (durations.size() == 0) durations = audioManagers[trackIndex].getListDurations();
                ArrayList<Double> newWidth = calculateWidth(durations);
                int i = 0;
                double sumWidth = 0;
                // Widths are applied to cells in row order, so newWidth must hold one entry per
                // cell. Button ImageViews are taken out during the walk, with j stepped back after
                // each removal so no child is skipped, and put back at the end.
                for (int j = 0; j < timelineAudioMainHBox[trackIndex].getChildren().size(); j++){
                    Node n = timelineAudioMainHBox[trackIndex].getChildren().get(j);
                        if(n instanceof CellForAudioTimeline){
                            ((CellForAudioTimeline) n).setPrefWidth(newWidth.get(i));
                            sumWidth += ((CellForAudioTimeline) n).getWidth();
                            i++;
                        }
                        if(n instanceof ImageView){
                            timelineAudioMainHBox[trackIndex].getChildren().remove(n);
                            j--;
                        }
                }
                timelineAudioMainHBox[trackIndex].getChildren().add(recordingImageView[trackIndex]);
                timelineAudioMainHBox[trackIndex].getChildren().add(newAudioImageView[trackIndex]);
                // Uses the cells' current laid-out widths, not the new preferred ones, plus the
                // add button.
                timelineAudioMainHBox[trackIndex].setPrefWidth(sumWidth + newAudioImageView[trackIndex].getFitWidth());
                // The width refresh is the last step of loading a track's saved audio, so loading
                // is reported finished here and the flag is cleared.
                if(isProjectAudioLoaded[trackIndex]){
                    ProjectLoaderManager.getInstance().saveProjectListener.loadingStatus(ProjectLoaderManager.SavingStatus.PROJECT_CONTEXT_SETUP_FINISHED);
                    isProjectAudioLoaded[trackIndex] = false;
                }
                break;
            case ADDING_NEW_CELL:
                // Stores every duration in the manager by index before placing a cell.
                for(int j = 0; j < durations.size(); j++)
                    audioManagers[trackIndex].setNewDuration(durations.get(j), j);
                // Places at most one queued cell per result; each queued cell made its own
                // request, so each gets its own result.
                if(queueForAddingCell[trackIndex].size() != 0){
                    HelperForAddedNewAudioCell helper = queueForAddingCell[trackIndex].poll();
                    helper.cell.setStyle("   -fx-border-color: black;\n" +
                            "        -fx-border-insets: 0.5;\n" +
                            "        -fx-border-width: 1;\n" +
                            "        -fx-border-style: solid;");
                    helper.cell.setAlignment(Pos.CENTER);
                    // widths are recalculated for all cells of the track
                    ArrayList<Double> listNewWidth = calculateWidth(durations);
                    // The cell's width is the entry at its id, so ids must match the clip order in
                    // the manager's file list.
                    double width = listNewWidth.get(helper.cell.id);
                    helper.cell.setPrefWidth(width);
                    Label nameLabel =  new Label(helper.nameAudio);
                    helper.cell.getChildren().add(nameLabel);

                    //for cell in audio timeline cellForAudioTimeline
                    ContextMenu contextMenu = new ContextMenu();
                    MenuItem replaceItem = new MenuItem(bundle.getString("replace_audio"));
                    MenuItem removeItem = new MenuItem(bundle.getString("remove_audio"));
                    contextMenu.getItems().addAll(replaceItem, removeItem);
                    // Replace: both state arrays are set to REPLACE so conversion and
                    // concatenation end in a width refresh. The new name is built from the chosen
                    // file name and the current time, the label changes at once, and the converter
                    // writes an mp3 into the track's audio directory.
                    replaceItem.setOnAction(e->{
                        Utils.settingImageView(newAudioImageView[trackIndex], "images/loader_gray_30px.gif", BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
                        stateGettingMetadata[trackIndex] = StateGettingMetadata.REPLACE;
                        stateConverting[trackIndex] = StateConvertingAndConcat.REPLACE;

                        File file = audioManagers[trackIndex].showWindowChooseAudioFile(true, helper.cell.id);

                        if (file != null) {
                            LocalDateTime now = LocalDateTime.now();
                            String name = ProjectLoaderManager.deleteExtension(file.getName() + "-" + dtf.format(now));
                            name = name + "-" + dtf.format(now);
                            Path newFile = Paths.get(audioManagers[trackIndex].pathToDirectoryWithAudio.toPath() + "/" + name + ".mp3");
                            currentNameLabel = nameLabel;
                            nameLabel.setText(name + ".mp3");
                            new AudioConverter(trackIndex, file, newFile, this);
                            audioManagers[trackIndex].changeAudioFile = true;
                        }
                        else {
                            if(audioMixer == null)
                                Utils.settingImageView(newAudioImageView[trackIndex], pathToPlusAddAudioImage, BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
                        }
                        System.out.println("Replace button clicked");
                    });

                    // Remove: the child at the cell's id is removed, which relies on ids equalling
                    // row positions; its duration and file go too, and the track is joined again
                    // in REMOVE state so AudioConcatenationCompleted renumbers the later cells.
                    removeItem.setOnAction(e->{
                        audioManagers[trackIndex].changeAudioFile = true;
                        timelineAudioMainHBox[trackIndex].getChildren().remove(helper.cell.id);
                        audioMouseSelectedCell[trackIndex] = helper.cell;
                        audioManagers[trackIndex].listDurations.remove(helper.cell.id);
                        audioManagers[trackIndex].deleteAudioFile(helper.cell.id);
                        audioManagers[trackIndex].saveConcatFile();
                        stateConverting[trackIndex] = StateConvertingAndConcat.REMOVE;
                        new AudioConcat(trackIndex, this, ProjectLoaderManager.getInstance().directoryAudio[trackIndex].getAbsoluteFile());
                    });

                    helper.cell.setOnMouseClicked(event -> {
                        System.out.println("click to cell " + helper.nameAudio);
                        contextMenu.show(helper.cell, event.getScreenX(), event.getScreenY());
                    });

                    // The cell is appended after the buttons, and the loop below moves the buttons
                    // back behind it.
                    timelineAudioMainHBox[trackIndex].getChildren().add(helper.cell);

                    for (int j = 0; j < timelineAudioMainHBox[trackIndex].getChildren().size(); j++){
                        Node n = timelineAudioMainHBox[trackIndex].getChildren().get(j);
                        if(n instanceof ImageView){
                            timelineAudioMainHBox[trackIndex].getChildren().remove(n);
                            j--;
                        }
                    }

                    timelineAudioMainHBox[trackIndex].getChildren().add(recordingImageView[trackIndex]);
                    timelineAudioMainHBox[trackIndex].getChildren().add(newAudioImageView[trackIndex]);
                    // Grows the row by the cell's current width; the refresh made when the queue
                    // empties sets the exact widths.
                    timelineAudioMainHBox[trackIndex].setPrefWidth(timelineAudioMainHBox[trackIndex].getWidth() + helper.cell.getWidth() + newAudioImageView[trackIndex].getFitWidth());

                    // After the last queued cell, a loading project is joined again and its
                    // REPLACE handling then refreshes widths; otherwise widths are refreshed at
                    // once.
                    if (queueForAddingCell[trackIndex].size() == 0) {
                        if (isProjectAudioLoaded[trackIndex]) {
                            audioManagers[trackIndex].saveConcatFile();
                            stateConverting[trackIndex] = StateConvertingAndConcat.REPLACE;
                            new AudioConcat(trackIndex, this, ProjectLoaderManager.getInstance().directoryAudio[trackIndex].getAbsoluteFile());
                        } else {
                            refreshWidthAudioCell(trackIndex);
                        }
                        Utils.settingImageView(newAudioImageView[trackIndex], pathToPlusAddAudioImage, BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
                    }
                    // Tells the context whether this change came from loading a project.
                    if (isProjectAudioLoaded[trackIndex]){
                        contextManager.setStatusProject(true);
                    } else {
                        contextManager.setStatusProject(false);
                    }
                }
                break;
            case UNKNOWN:
                break;
        }
    }


    @Override
    public void AudioDurationError(int trackIndex, ArrayList<File> files) {
        // Wrapped in runLater so the alert is built on the FX thread whatever thread reports the
        // error.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Audio duration error!");
            alert.setHeaderText("System error: can't receive audio duration for files: " + files);
            alert.show();
        });
    }

    /**
     * Sets ADDING_NEW_CELL so ConvertFinished joins the track and starts the duration step. Chosen
     * files get a timestamp suffix and recordings keep their name; both land as mp3 in the track's
     * audio directory.
     */
    private void startAudioConvert(int trackIndex, File file) {
        stateConverting[trackIndex] = StateConvertingAndConcat.ADDING_NEW_CELL;
        if (!isRecord){
            LocalDateTime now = LocalDateTime.now();
            String name = ProjectLoaderManager.deleteExtension(file.getName());
            name = name + "-" + dtf.format(now);
            Path newFile = Paths.get(ProjectLoaderManager.getInstance().directoryAudio[trackIndex].toPath().toAbsolutePath() + "/" + name + ".mp3");
            new AudioConverter(trackIndex, file, newFile, this);
        }
        else{
            String name = ProjectLoaderManager.deleteExtension(file.getName());
            Path newFile = Paths.get(ProjectLoaderManager.getInstance().directoryAudio[trackIndex].toPath().toAbsolutePath() + "/" + name + ".mp3");
            new AudioConverter(trackIndex, file, newFile, this);
        }
    }
    /**
     * REPLACE swaps the old file for the converted one, joins the track and refreshes widths on
     * the FX thread. ADDING_NEW_CELL also remembers the converted file so
     * AudioConcatenationCompleted can put it on the timeline.
     */
    @Override
    public void ConvertFinished(int trackIndex, File fileInput, File newFile) {
        switch (stateConverting[trackIndex]) {
            case REPLACE:
                audioManagers[trackIndex].replaceAudio(fileInput, newFile);
                audioManagers[trackIndex].saveConcatFile();
                new AudioConcat(trackIndex,  this, ProjectLoaderManager.getInstance().directoryAudio[trackIndex].getAbsoluteFile());
                Platform.runLater(() -> {
                    refreshWidthAudioCell(trackIndex);
                    System.out.println("ConvertFinished refreshWidthAudioCell");
                });
                break;
            case ADDING_NEW_CELL:
                audioManagers[trackIndex].replaceAudio(fileInput, newFile);
                audioManagers[trackIndex].setLastSelectedAudioFile(newFile);
                audioManagers[trackIndex].saveConcatFile();
                new AudioConcat(trackIndex,  this, ProjectLoaderManager.getInstance().directoryAudio[trackIndex].getAbsoluteFile());
                break;
            default:
                break;
        }
    }

    /**
     * Stores the mixed file on track 0's manager and, if a mix was running, restores the add
     * images and clears audioMixer so later image resets work again.
     */
    @Override
    public void TracksMixingCompleted(File file) {
        audioManagers[0].mixedFile = file;
        System.out.println("Audio mixing completed, file: " + file);
        if(audioMixer !=null) {
            for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++)
                Utils.settingImageView(newAudioImageView[i], pathToPlusAddAudioImage, BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
            audioMixer = null;
        }
    }

    /**
     * Stores the joined file, then builds the project's mixed audio from tracks that have files
     * and a non-empty joined file. One such track is copied to mixed.mp3 in track 0's directory;
     * any other count starts a mixer, with loaders shown until TracksMixingCompleted. The state
     * branch runs afterwards in every case, also after a failed join.
     */
    @Override
    public void AudioConcatenationCompleted(int trackIndex, File file) {
        if (file == null || file.toString().equals("")){
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setContentText(bundle.getString("error_concat_failed"));
            alert.show();
        }
        else {
            audioManagers[trackIndex].concatFile = file;
            ArrayList<File> audios = new ArrayList<>();
            for(int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++){
                if (audioManagers[i].getPathToFiles().size() > 0 && audioManagers[i].concatFile.length() > 0)
                    audios.add(audioManagers[i].concatFile);
            }
            File outDir = ProjectLoaderManager.getInstance().directoryAudio[0];
            if(audios.size() == 1){
                // Up to two copy attempts: a success breaks out, while a failure is logged and
                // stopMixed is called before the next attempt.
                for (int i = 0; i < 2; i++) {
                    try {
                        String mixedName = outDir + "/mixed.mp3";
                        Files.copy(audios.get(0).toPath(), new File(mixedName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        audioManagers[0].mixedFile = new File(mixedName);
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        logger.log(Level.WARNING, e.getMessage());
                        audioManagers[0].stopMixed();
                    }
                }
            }
            else{
                for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++)
                    Utils.settingImageView(newAudioImageView[i], "images/loader_gray_30px.gif", BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
                audioManagers[0].stopMixed();
                audioMixer = new AudioTracksMixer(this);
                audioMixer.startProcessing(audios, outDir);
            }
        }
        switch (stateConverting[trackIndex]) {
            case REPLACE:
                refreshWidthAudioCell(trackIndex);
                if(audioMixer == null)
                    Utils.settingImageView(newAudioImageView[trackIndex], pathToPlusAddAudioImage, BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
                setStaticState(trackIndex);
                break;
            case ADDING_NEW_CELL:
                setAudioFileInTimeline(trackIndex);
                if(audioMixer == null)
                    Utils.settingImageView(newAudioImageView[trackIndex], pathToPlusAddAudioImage, BUTTONS_SIZE_PX, BUTTONS_SIZE_PX);
                setStaticState(trackIndex);
                break;
            case REMOVE:
                // Cells from the removed id onward move down one id; the removed cell is already
                // out of the row, so the first cell renumbered is the one that followed it.
                for (int ind = audioMouseSelectedCell[trackIndex].id; ind < timelineAudioMainHBox[trackIndex].getChildren().size(); ind++)
                {
                    CellForAudioTimeline cellByIndex = getAudioCellByIndex(trackIndex, ind);
                    if(cellByIndex != null)
                        cellByIndex.id -= 1;
                    else {
                        logger.log(Level.SEVERE, "Failed to get cell timeline by index in deleteSnapshotById.");
                    }
                }
                // More than two children means at least one cell remains besides the buttons.
                if (timelineAudioMainHBox[trackIndex].getChildren().size() > 2) {
                    System.out.println("Refresh");
                    refreshWidthAudioCell(trackIndex);
                }
                System.out.println("Remove button clicked");
                break;
            default:
                break;
        }
    }

    /**
     * Nothing is done here; previewStart starts the recordings.
     */
    @Override
    public void recordStart(int trackIndex) {

    }

    /**
     * Starts recording on every track waiting in RECORDING_WITH_PREVIEW, so several tracks can
     * record during one preview.
     */
    @Override
    public void previewStart() {
        for (int i = 0; i< Configs.AUDIO_TRACKS_COUNT; i++){
            if(audioStates[i] == StateAddedAudio.RECORDING_WITH_PREVIEW){
                startRecordAudio(i);
            }
        }
    }

    /**
     * Stops each such track; stopRecordAudio sends any recorded file into conversion.
     */
    @Override
    public void previewStop() {
        for (int i = 0; i< Configs.AUDIO_TRACKS_COUNT; i++){
            if(audioStates[i] == StateAddedAudio.RECORDING_WITH_PREVIEW){
                stopRecordAudio(i);
            }
        }
    }

    @Override
    public void recordStop(int trackIndex) {

    }

    /**
     * True if any track is waiting to record with the preview.
     */
    @Override
    public boolean stateAudioTimelineIsRecordWithPreview() {
        for (int i=0; i< Configs.AUDIO_TRACKS_COUNT; i++){
            if(audioStates[i] == StateAddedAudio.RECORDING_WITH_PREVIEW){
                return true;
            }
        }
        return false;
    }

    @Override
    public void imageModified(SnapshotModel snapshotModel) {
        // Cells are matched by id against the snapshot's position in the list.
        int position = contextManager.getListSnapshot().indexOf(snapshotModel);
        for (var node : snapshotTimelineHBox.getChildren()) {
            if (node instanceof CellForSnapshotTimeline && position == ((CellForSnapshotTimeline) node).id) {
                for (var cellNode : ((CellForSnapshotTimeline) node).getChildren()) {
                    // Only the thumbnail is swapped; the title labels stay as they are.
                    if (cellNode instanceof ImageView) {
                        ((ImageView) cellNode).setImage(snapshotModel.getSnapshotImage());
                    }
                }
            }
        }
    }


    /**
     * Arrow keys move the current snapshot back or forward through the context.
     */
    @Override
    public void leftArrowKeyPressed() {
        contextManager.backSwitch();
    }

    @Override
    public void rightArrowKeyPressed() {
        contextManager.forwardSwitch();
    }

    @Override
    public void spaceKeyPressed() {

    }

    /**
     * Shift and ctrl held states are forwarded to the context on press and release, so they follow
     * the keyboard only while the handlers from setupRemapKey are installed.
     */
    @Override
    public void shiftKeyPressed() {
        contextManager.setShiftStatePressed(true);
    }

    @Override
    public void shiftKeyReleased() {
        contextManager.setShiftStatePressed(false);
    }

    @Override
    public void ctrlKeyPressed() {
        contextManager.setCtrlStatePressed(true);
    }

    @Override
    public void ctrlKeyReleased() {
        contextManager.setCtrlStatePressed(false);
    }
}
