/*
 * Saves and loads a project as a pretty-printed UTF-8 JSON file holding a Context, with a sibling
 * "<name>-image" folder of PNG snapshots and per-track "<name>-audio<i>" folders. saveAs copies
 * frame data and audio file lists from a ContextManager into a fresh Context. It then writes the
 * JSON and rebuilds the image folder on a daemon thread, reporting progress through
 * SaveLoadProjectListener and ProjectLoaderListener. load parses the JSON into the shared context
 * field and only afterwards points currentFileProject, directorySnapshot and directoryAudio at the
 * folders beside the file. Both listeners are expected to be registered before saveAs or load,
 * which call them directly.
 */
package tech.lanvatec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

/**
 * @brief Класс отвечает за загрузку и сохранение файла проекта.
 * Реализован в виде синглетона.
 */
public class ProjectLoaderManager {

    private Logger logger = Logger.getLogger("MainLogger");
    /**
     * Builds the single instance on the first call and returns that same object afterwards. The
     * constructor reads PreferencesManager's bundle control, so PreferencesManager must be usable
     * by the time of the first call.
     */
    public static ProjectLoaderManager getInstance() {
        if (instance == null) {
            instance = new ProjectLoaderManager();
        }
        return instance;
    }
    public static ProjectLoaderManager instance;
    /**
     * Folder of snapshot PNGs. An empty path means no project folder is set, which deleteImageFile
     * checks before touching the disk.
     */
    public File directorySnapshot;
    /**
     * One folder per audio track. Entries stay null until load assigns them, so
     * createDirectoryForAudio depends on load having run.
     */
    public File directoryAudio[] = new File[Configs.AUDIO_TRACKS_COUNT];
    /**
     * The project JSON file. An empty File, not null, stands for "no file chosen".
     */
    private File currentFileProject;
    private ProjectLoaderListener listener;
    private ResourceBundle bundle;

    public File getCurrentFileProject() {
        return currentFileProject;
    }

    private ProjectLoaderManager() {
        // Empty paths let the toString() checks against "" work before any project is opened.
        directorySnapshot = new File("");
        currentFileProject = new File("");
         bundle =  ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
    }

    /**
     * Of these values the methods here send LOAD_START, PROJECT_CONTEXT_SETUP_IN_PROCESS,
     * LOAD_ABORTING, SAVE_START, SAVE_FINISHED, SAVE_ABORTED and SAVE_SNAPSHOT_ABORTED.
     */
    public enum SavingStatus {
        UNKNOWN, LOAD_START, PROJECT_CONTEXT_SETUP_IN_PROCESS, PROJECT_CONTEXT_SETUP_FINISHED, LOAD_ABORTING, SAVE_START, SAVE_FINISHED, SAVE_ABORTED, SAVE_SNAPSHOT_ABORTED,
    EXPORT_START, EXPORT_FINISHED, EXPORT_IN_PROCESSING};

    public interface SaveLoadProjectListener {
        void savingStatus(SavingStatus status);
        void loadingStatus(SavingStatus status);
    }
    public SaveLoadProjectListener saveProjectListener;

    /**
     * Функция открывает диалоговое окно и дает возможность выбрать файл с названием для сохранений проекта
     * @return Возвращает объект File, где указанно название и путь сохранения.
     */
    public File selectFileForSave(){
        // The dialog is filtered to *.eas files and its result replaces currentFileProject.
        // Cancelling gives null, which becomes an empty File, so callers test the path string
        // rather than null. Like any JavaFX dialog it must be shown on the FX thread.
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("EAS files (*.eas)", "*.eas");
        fileChooser.getExtensionFilters().add(extFilter);
        currentFileProject = fileChooser.showSaveDialog(new Stage());
        if (currentFileProject == null) {
            currentFileProject = new File("");
        }
        return currentFileProject;
    }

    /**
     * Removes one snapshot image by name inside directorySnapshot. It does nothing when no folder
     * is set or the file is absent, and it only logs I/O errors.
     */
    public void deleteImageFile(String nameFile){
        if (!directorySnapshot.toString().equals("")) {
            Path path = Paths.get(directorySnapshot.toString(), nameFile);
            if (Files.exists(path)) {
                try {
                    Files.delete(path);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    logger.log(Level.WARNING, ex.getMessage());
                }
            }
        }
    }

    /**
     * Only one save/load listener is kept: a later call replaces the earlier one, and null is
     * ignored.
     */
    public void addSaveProjectListener(SaveLoadProjectListener listener){
        if (listener != null){
            saveProjectListener = listener;
        }
    }

    /**
     * The work runs on a daemon thread so the caller is not blocked, which means the listener
     * callbacks arrive on that worker thread. FolderMonitor.isResave stays true for the save and
     * is reset before each of the three returns. The JSON is written before the image folder is
     * touched, so a failure at that first stage leaves the old images in place.
     */
    public void saveAs(File file, ContextManager contextManager){
        currentFileProject = file;
        // A new Context is built for every save, so nothing from a previously loaded project is
        // carried into the written file.
        context = new Context();

        FolderMonitor.isResave = true;
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {

                saveProjectListener.savingStatus(SavingStatus.SAVE_START);
                setContextData(contextManager);
                setPathToAudio(contextManager);
                if (!saveProjectFile(file)){
                    // On failure the context is emptied and the project listener is told no
                    // project is open.
                    clearContext();
                    listener.currentProjectLoad(false);
                    saveProjectListener.savingStatus(SavingStatus.SAVE_ABORTED);
                    FolderMonitor.isResave = false;
                    return null;
                }
                // The image folder is named after the chosen file, so saving under a new name
                // produces a new "<name>-image" folder.
                if(!saveSnapshotToDirectory(file, contextManager)){
                    clearContext();
                    listener.currentProjectLoad(false);
                    saveProjectListener.savingStatus(SavingStatus.SAVE_SNAPSHOT_ABORTED);
                    FolderMonitor.isResave = false;
                    return null;
                }

                listener.currentProjectLoad(true);
                saveProjectListener.savingStatus(SavingStatus.SAVE_FINISHED);
                FolderMonitor.isResave = false;
                return null;
            }
        };
        Thread threadForSave = new Thread(task);
        threadForSave.setDaemon(true);
        threadForSave.start();
    }

    /**
     * Функция добавляет листенера, который будет сообщать, загружен ли проект.
     * @param lis Слушатель
     */
    public void addListener(ProjectLoaderListener lis) {
        // Null is ignored, which keeps any earlier listener.
        if (lis != null)
            listener = lis;
    }
    public interface ProjectLoaderListener{
        public void currentProjectLoad(boolean isOpen);
    }

    /**
     * One frame as stored in the JSON: image name, delay in seconds and sequence id, copied from a
     * SnapshotModel.
     */
    public class ContextModel{
        public String name;
        public double delay;
        public int seq_id;
        public ContextModel(String name, double delay, int seq_id){
            this.delay = delay;
            this.seq_id = seq_id;
            this.name = name;
        }
    }

    /**
     * Root object written to the project file. Gson stores fields by name, so renaming a field
     * changes the file format. directorySnapshot is written as an empty string by setContextData.
     */
    public  class Context {
        private String directorySnapshot;
        public ArrayList<ContextModel> frames;
        public ArrayList<File> audioFilesTrack0;
        public ArrayList<File> audioFilesTrack1;
        /**
         * Index 0 and 1 map to their lists and any other index returns null, so only tracks 0 and
         * 1 are kept in the file.
         */
        ArrayList<File> getAudioFiles(int trackIndex){
            if (trackIndex == 0){
                return  audioFilesTrack0;
            }
            else if(trackIndex == 1){
                return audioFilesTrack1;
            }
            else{
                return null;
            }
        }
    }
    /**
     * The last saved or loaded context. It stays null until the first saveAs or load.
     */
    public Context context = null;

    /**
     * Assigns new lists rather than clearing the old ones, so lists obtained earlier keep their
     * contents.
     */
    private void clearContext(){
        context.directorySnapshot = "";
        context.frames = new ArrayList<ContextModel>();
        context.audioFilesTrack0 = new ArrayList<File>();
        context.audioFilesTrack1 = new ArrayList<File>();
    }
    private boolean saveProjectFile(File file){
        try {
            // The path is stored in preferences before the write, so the preference points at this
            // file even if the write then fails.
            PreferencesManager.getInstance().setProjectPath(file.getAbsolutePath());

            Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file.toString()), "UTF-8"));
            Gson gson = new GsonBuilder().setPrettyPrinting().create();

            gson.toJson(context, writer);
            writer.flush();
            writer.close();
            logger.info("Project saved to " + file.toString());

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            logger.warning("Some problem with saving project: " + e.getMessage());
        }
        return false;
    }

    void deleteDirectoryRecursion(Path path) throws IOException {
        // Deletes depth-first, children before their folder. NOFOLLOW_LINKS makes a symbolic link
        // to a folder be removed as a link instead of being descended into.
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
                for (Path entry : entries) {
                    deleteDirectoryRecursion(entry);
                }
            }
        }
        Files.delete(path);
    }

    private boolean saveSnapshotToDirectory(File file, ContextManager contextManager){

        String nameFileWithoutExtension =  deleteExtension(file.toString());

        directorySnapshot = Paths.get(nameFileWithoutExtension + "-image").toFile();

        try {
            if (directorySnapshot.exists()){
                deleteDirectoryRecursion(directorySnapshot.toPath().toAbsolutePath());
            }

            Files.createDirectories(directorySnapshot.toPath());
            logger.info("Directory crated: " + directorySnapshot.toString());
        } catch (IOException ex) {
            ex.printStackTrace();
            logger.warning("Some problem with creating folder to snapshot: " + ex.getMessage());
            return false;
        }

        // Images written before a failing one stay in the folder.
        for(SnapshotModel snapshotModel : contextManager.getListSnapshot()){

            File imageFile = new File(nameFileWithoutExtension + "-image/" + snapshotModel.getSeqId().toString() + ".png");

            BufferedImage bImage = SwingFXUtils.fromFXImage(snapshotModel.getSnapshotImage(), null);

            try {
                ImageIO.write(bImage, "png", imageFile);
                logger.info("Image " + imageFile.toString() + " saved");

            } catch (IOException e) {
                logger.info("Some problem with saved image: " + imageFile.toString());
                // A failed image write aborts the save like a failed folder.
                return false;
            }
        }
        return true;
    }

    public void saveImageToFolder(Image image, File path){
        // Writes one image as PNG to the given file, clearing FolderMonitor.isResave first. A
        // write failure is rethrown unchecked, whereas saveSnapshotToDirectory returns false
        // instead.
        FolderMonitor.isResave = false;
        BufferedImage bImage = SwingFXUtils.fromFXImage(image, null);

            try {
                ImageIO.write(bImage, "png", path);
                logger.info("Image " + path.toString() + " saved");

            } catch (IOException e) {
                logger.info("Some problem with saved image: " + path.toString());
                throw new RuntimeException(e);
            }
    }

    private void setContextData(ContextManager contextManager){

        // Each snapshot's name, delay and seq id are copied into context.frames in list order. The
        // images themselves go only to the image folder, not into the JSON.
        context.directorySnapshot = "";
        ArrayList<SnapshotModel> snapshotModels  = contextManager.getListSnapshot();
        context.frames = new ArrayList<ContextModel>();
        for(SnapshotModel snapshotModel : snapshotModels){
            ContextModel model = new ContextModel(snapshotModel.getSnapshotName(), snapshotModel.getDelaySec(), snapshotModel.getSeqId());
            context.frames.add(model);
        }
    }

    public boolean createDirectoryForAudio(){
        try {

            // Creates only the missing track folders. The first I/O error returns false, and later
            // tracks are not tried.
            for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
                if (!Files.exists(directoryAudio[i].toPath())) {
                    Files.createDirectories(directoryAudio[i].toPath().toAbsolutePath());
                    logger.info("Directory created: " + directoryAudio[i]);
                }
            }
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            logger.warning("Some problem with creating folder for recording audio: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Функция загружает контекст проекта из файла и задаёт папки для снимков и аудиодорожек проекта.
     * @param file путь к файлу проекта
     */
    public boolean load(File file){


        // Returns true only when the file parses to a non-null Context. Status runs LOAD_START,
        // then either LOAD_ABORTING or PROJECT_CONTEXT_SETUP_IN_PROCESS.
        saveProjectListener.loadingStatus(SavingStatus.LOAD_START);
        // Read first, so that a failed load leaves the open project's file and folders as they were.
        try {
            Gson gson = new Gson();

            Reader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file.toString()), "UTF-8"));
            // Empty input makes Gson return null rather than throw, which the null branch below
            // handles.
            context = gson.fromJson(reader, Context.class);
            if (context == null){
                listener.currentProjectLoad(false);
                saveProjectListener.loadingStatus(SavingStatus.LOAD_ABORTING);
                return false;
            }
        } catch (Exception e) {
            saveProjectListener.loadingStatus(SavingStatus.LOAD_ABORTING);
            // An Alert must be built on the FX thread, and load may be called from another thread,
            // so the alert is posted with Platform.runLater.
            Platform.runLater(() ->showErrorLoadProject());
            System.out.println("showErrorLoadProject");
            logger.warning("Some problem occurred while loading context from file " + file.toString() + ", " + e.getMessage());

            e.printStackTrace();
            listener.currentProjectLoad(false);
            return false;
        }

        currentFileProject = file;
        // Folders sit beside the project file. For example, /p/demo.eas gives /p/demo-image and
        // /p/demo-audio0, /p/demo-audio1 and so on, one per track index.
        String parentDirPath = file.getAbsoluteFile().getParentFile().getAbsolutePath();
        String nameFolder =  deleteExtension(file.getName()) + "-image";
        String nameAudioFolder =  deleteExtension(file.getName()) + "-audio";

        for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++) {
            directoryAudio[i] = new File(parentDirPath + "/" + nameAudioFolder + String.valueOf(i));
        }

        createDirectoryForAudio();

        // Unlike the audio folders, the image folder is only pointed to here, not created.
        directorySnapshot = new File(parentDirPath + "/" + nameFolder);
        saveProjectListener.loadingStatus(SavingStatus.PROJECT_CONTEXT_SETUP_IN_PROCESS);
        listener.currentProjectLoad(true);
        PreferencesManager.getInstance().setProjectPath((file.getAbsolutePath()));
        return true;
    }
    /**
     * The header text comes from the bundle key project_file_corrupted.
     */
    private void showErrorLoadProject(){
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("");
        alert.setHeaderText(bundle.getString("project_file_corrupted"));
        alert.show();

    }

    public void saveAs(ContextManager contextManager){
        // Resaves to the current project file. With no file chosen this is an empty path, which
        // FileOutputStream rejects, so the save ends with SAVE_ABORTED.
        saveAs(currentFileProject, contextManager);
    }

    public static String deleteExtension(String str) {
        if(str == null) return null;
        // Cuts at the last dot of the last name: "a.b.eas" becomes "a.b", "/p/a.b/demo" stays.
        int pos = str.lastIndexOf(".");
        if (pos == -1 || pos < Math.max(str.lastIndexOf('/'), str.lastIndexOf('\\'))) return str;
        return str.substring(0, pos);
    }


    private void setPathToAudio(ContextManager contextManager){
        // addAll copies the managers' entries into fresh lists, so later changes to the managers'
        // lists do not alter the saved context.
        context.audioFilesTrack0 = new ArrayList<>();
        context.audioFilesTrack1 = new ArrayList<>();
        context.audioFilesTrack0.addAll(contextManager.getAudioManager(0).getPathToFiles());
        context.audioFilesTrack1.addAll(contextManager.getAudioManager(1).getPathToFiles());
    }

}
