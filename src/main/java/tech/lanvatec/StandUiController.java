/*
 * Controller for the studio window. initialize gives the three views one shared ContextManager,
 * registers this object as listener with the loader, the export manager and two of the views,
 * starts the ffmpeg worker thread and binds the four buttons. Save, load and export results come
 * back through the listener callbacks, which set projectState; TimelineSummaryUpdated sets
 * framesCount, and each change ends in updateStatus, which rebuilds the status line on the FX
 * thread. Export is chained after save: exportProject raises exportAfterSave and saves, and
 * SAVE_FINISHED starts the export only while that flag is still set.
 */
package tech.lanvatec;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;

/**
 * Stop-motion studio window (stand_ui.fxml): joins the camera, functional and timeline views to
 * one ContextManager, and runs the project jobs: open, save, save as and export.
 */
public class StandUiController implements ProjectLoaderManager.ProjectLoaderListener,
        ProjectLoaderManager.SaveLoadProjectListener, ExportManager.StatusExportListener,
        TimelineController.TimelineControllerListener, FunctionalViewController.FunctionalViewControllerListener {

    public CameraViewController cameraView;
    public FunctionalViewController functionalView;
    public TimelineController timelineView;
    public Button openButton;
    public Button saveButton;
    public Button saveAsButton;
    public Button exportButton;
    public Label statusLabel;

    private ContextManager contextManager;
    private static Logger logger = Logger.getLogger("MainLogger");

    /**
     * Volatile because the callbacks that write these need not run on the FX thread, where the
     * updateStatus lambda reads them.
     */
    private volatile int framesCount = 0;
    private volatile String projectState = "New project";
    /**
     * Raised by an abort so that the SAVE_FINISHED of the same save keeps "Save failed" instead of
     * "Saved"; SAVE_START lowers it again.
     */
    private volatile boolean saveFailed = false;
    /**
     * Set while a save runs that an export waits for.
     */
    private volatile boolean exportAfterSave = false;

    @FXML
    public void initialize() {
        // One instance is passed to every view, so frames and audio managers are shared among
        // them.
        contextManager = new ContextManager();
        // The timeline goes first: it hands its audio managers to the context.
        timelineView.setContext(contextManager);
        functionalView.setContext(contextManager);
        cameraView.setContext(contextManager);
        timelineView.setupRemapKey();
        functionalView.setupRemapKey();
        cameraView.setupRemapKey();

        ProjectLoaderManager.getInstance().addListener(this);
        ProjectLoaderManager.getInstance().addSaveProjectListener(this);
        ExportManager.getInstance().addExportListener(this);
        timelineView.addListener(this);
        functionalView.addListener(this);

        // Every ffmpeg job (audio, export) is queued to this thread.
        FFmpegRunHelper.getInstance().setDaemon(true);
        // A Thread can be started only once, so initialize must run only once per process.
        FFmpegRunHelper.getInstance().start();

        openButton.setOnAction(event -> openProject());
        saveButton.setOnAction(event -> saveProject());
        saveAsButton.setOnAction(event -> saveProjectAs());
        exportButton.setOnAction(event -> exportProject());
        updateStatus();
        // Space and the arrow keys reach the studio's key handlers while no control holds the focus.
        Platform.runLater(() -> statusLabel.getScene().getRoot().requestFocus());
    }

    /**
     * A new chooser is built on each call, so no folder is remembered between dialogs.
     */
    private FileChooser projectChooser() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("EAS files (*.eas)", "*.eas"));
        return fileChooser;
    }

    private void openProject() {
        // A cancelled dialog returns null, and the status is then left as it was.
        File file = projectChooser().showOpenDialog(statusLabel.getScene().getWindow());
        if (file != null) {
            projectState = loadProject(contextManager, file) ? "Opened" : "Open failed";
            updateStatus();
        }
    }

    /**
     * Fills the context from the project file: each frame's image from the "-image" folder with
     * its delay and id, then each audio track's files. False when the file can't be read.
     */
    static boolean loadProject(ContextManager contextManager, File file) {
        // loadProject works through the loader singleton's state: load fills loader.context and
        // loader.directorySnapshot, which the steps below read.
        ProjectLoaderManager loader = ProjectLoaderManager.getInstance();
        // A context left from an earlier save or load must not stand in for an unreadable file.
        loader.context = null;
        // Returning before clearData leaves the project already in the context untouched when the
        // file can't be used.
        if (!loader.load(file) || loader.context == null || loader.context.frames == null) {
            return false;
        }
        contextManager.clearData();
        for (ProjectLoaderManager.ContextModel frame : loader.context.frames) {
            Image image;
            // A frame whose image throws a RuntimeException is logged and skipped, so the context
            // can hold fewer frames than the file lists; the others keep their seq_id and delay.
            try {
                image = Utils.getInstance().loadImage(Paths.get(loader.directorySnapshot.toString(), frame.name));
            } catch (RuntimeException e) {
                logger.warning("Frame image can't be read: " + e.getMessage());
                continue;
            }
            SnapshotModel snapshotModel = new SnapshotModel();
            snapshotModel.setSnapshot(image, frame.seq_id, frame.delay);
            contextManager.addDataToList(snapshotModel);
        }
        // The audio folder is made for every track index, even one without files; only tracks with
        // a file list get a timeline.
        for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
            contextManager.getAudioManager(i).createDirectoryForAudio(file);
            ArrayList<File> audioFiles = loader.context.getAudioFiles(i);
            if (audioFiles != null) {
                contextManager.getAudioManager(i).setPathToFiles(audioFiles);
                contextManager.setAudioTimeline(i);
            }
        }
        return true;
    }

    /**
     * Returns true when a save was started.
     */
    private boolean saveProject() {
        // An empty path text means there is no project file yet, so the user is asked for one.
        if (ProjectLoaderManager.getInstance().getCurrentFileProject().toString().equals("")) {
            return saveProjectAs();
        }
        // True means the save was started, not finished; the result comes through savingStatus.
        ProjectLoaderManager.getInstance().saveAs(contextManager);
        return true;
    }

    private boolean saveProjectAs() {
        File file = projectChooser().showSaveDialog(statusLabel.getScene().getWindow());
        if (file == null) {
            return false;
        }
        ProjectLoaderManager.getInstance().saveAs(file, contextManager);
        for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
            contextManager.getAudioManager(i).createDirectoryForAudio(file);
        }
        return true;
    }

    /**
     * The project is saved first, so the "-image" folder holds every frame; the export starts
     * when that save has finished.
     */
    private void exportProject() {
        // With no frames nothing is saved or exported.
        if (contextManager.getListSnapshot().size() == 0) {
            return;
        }
        // The flag is raised before saving so that SAVE_FINISHED can see it; a cancelled dialog
        // lowers it again, so a later plain save doesn't export.
        exportAfterSave = true;
        if (!saveProject()) {
            exportAfterSave = false;
        }
    }

    private void updateStatus() {
        // The lambda reads the fields when it runs, so it shows their latest values, and
        // updateStatus can be called from any thread.
        Platform.runLater(() -> statusLabel.setText("Frames: " + framesCount + "    "
                + ProjectLoaderManager.getInstance().getCurrentFileProject() + "    " + projectState));
    }

    /**
     * System.exit ends the process, so the camera, the folder watcher and the preferences are
     * dealt with first.
     */
    void stageClosing() {
        cameraView.stopAll();
        FolderMonitor.getInstance().stopFolderMonitor();
        PreferencesManager.getInstance().savePreferences();
        System.exit(0);
    }

    @Override
    public void currentProjectLoad(boolean isOpen) {
        // Edited frames are reloaded from the project's image folder.
        File directory = ProjectLoaderManager.getInstance().directorySnapshot;
        // Nothing is watched when loading failed or the image folder isn't a directory.
        if (isOpen && directory.isDirectory()) {
            FolderMonitor.getInstance().startMonitorFolder(directory.getAbsolutePath());
        }
    }

    @Override
    public void savingStatus(ProjectLoaderManager.SavingStatus status) {
        // For example SAVE_SNAPSHOT_ABORTED sets "Save failed" and drops a pending export; the
        // SAVE_FINISHED that follows then keeps "Save failed" and starts no export.
        switch (status) {
            case SAVE_START:
                saveFailed = false;
                projectState = "Saving...";
                break;
            case SAVE_ABORTED:
            case SAVE_SNAPSHOT_ABORTED:
                saveFailed = true;
                exportAfterSave = false;
                projectState = "Save failed";
                break;
            case SAVE_FINISHED:
                if (!saveFailed) {
                    projectState = "Saved";
                }
                if (exportAfterSave) {
                    exportAfterSave = false;
                    // The flag is lowered before the call, so a repeated SAVE_FINISHED starts no
                    // second export.
                    ExportManager.getInstance().export(contextManager, ".mp4", ProjectLoaderManager.getInstance().getCurrentFileProject());
                }
                break;
            default:
                break;
        }
        updateStatus();
    }

    @Override
    public void loadingStatus(ProjectLoaderManager.SavingStatus status) {
        // Other load statuses are ignored; openProject sets the final state from loadProject's
        // result.
        if (status == ProjectLoaderManager.SavingStatus.LOAD_START) {
            projectState = "Opening...";
            updateStatus();
        }
    }

    @Override
    public void statusExport(ProjectLoaderManager.SavingStatus status) {
        if (status == ProjectLoaderManager.SavingStatus.EXPORT_FINISHED) {
            // Success is judged only by whether the video file exists: the project path passed
            // through deleteExtension, plus ".mp4".
            File video = new File(ProjectLoaderManager.deleteExtension(ProjectLoaderManager.getInstance().getCurrentFileProject().toString()) + ".mp4");
            projectState = video.exists() ? "Exported " + video : "Export failed";
        } else {
            projectState = "Exporting...";
        }
        updateStatus();
    }

    @Override
    public void TimelineSummaryUpdated(int sizeSnapshotList) {
        framesCount = sizeSnapshotList;
        updateStatus();
    }

    @Override
    public void NeedSaveProject() {
        // The save dialog is shown even when a project file is already known.
        saveProjectAs();
    }
}
