/*
 * Keeps the audio state for one track: an ordered list of source files, their durations by index,
 * a folder for recordings and a player for the mixed result. Files enter the list through the file
 * chooser, setPathToFiles or a finished microphone recording. saveConcatFile writes the list to
 * audio<trackIndex>.txt, which AudioConcat reads. The durations live in a separate list, so
 * callers must keep both lists aligned by position. playMixed needs mixedFile to be set first, and
 * record must be called before stopRec, or no file is added.
 */
package tech.lanvatec;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

public class AudioManager {

    private ArrayList<File> pathToFiles;
    private File lastSelectedAudioFile;
    private final Logger logger = Logger.getLogger("MainLogger");

    static final char dm = '\"'; //"
    File pathToDirectoryWithAudio;
    boolean isStartRecord = false;
    public String nameMicro;
    File concatFile;
    public ArrayList<Double> listDurations;
    public boolean changeAudioFile;

    private final int trackIndex;
    File mixedFile;

    public AudioManager(int trackIndex_) {
        // Only the upper bound is checked against Configs.AUDIO_TRACKS_COUNT.
        if (trackIndex_ >= Configs.AUDIO_TRACKS_COUNT)
            throw new ArrayIndexOutOfBoundsException("Track index can't be >= "+ Configs.AUDIO_TRACKS_COUNT);

        // Empty File objects mark values that are not set yet; record checks for the empty path to
        // decide whether the folder must still be created.
        this.pathToDirectoryWithAudio = new File("");
        pathToFiles = new ArrayList<>();
        this.nameMicro = "";
        concatFile = new File("");
        listDurations = new ArrayList<>();
        this.changeAudioFile = true;
        this.trackIndex = trackIndex_;
    }

    public ArrayList<File> getPathToFiles() {
        return pathToFiles;
    }

    /**
     * Sets (adds)
     * @param pathToFiles absolute paths to audio files
     * @return true if all files exist, false if at least one file is missing.
     */
    public boolean setPathToFiles(ArrayList<File> pathToFiles) {
        // Existing entries are kept and each given file is appended in order. Missing files are
        // skipped instead of ending the loop, so for a, a missing b, and c the list gains a and c,
        // and the method returns false.
        boolean result = true;
        for (File f : pathToFiles) {
            logger.log(Level.SEVERE, "Audio file " + f.toString());
            if (!f.exists()) {
                logger.log(Level.SEVERE, "Audio file does not exist - " + f.toString());
                result = false;
                continue;
            }
            logger.log(Level.SEVERE, "Audio file add " + f);
            this.pathToFiles.add(f);
        }
        return result;
    }

    public ArrayList<Double> getListDurations() {
        return this.listDurations;
    }
    
    /**
     * Adds up every stored duration; an empty list gives 0.0.
     */
    public Double getTotalDurationAudio() {
        double result = 0.0;
        for (Double d : listDurations) {
            result += d;
        }

        return result;
    }

    public void cancelAddAudio(int index) {
        this.changeAudioFile = false;
        // Removes by position, so the index must lie within 0 to size-1 or ArrayList throws; the
        // durations list is left as it is.
        pathToFiles.remove(index);
    }

    public void setNewDuration(Double newValueduration, int index) {
        // Any index at or past the current size appends the value, so index 5 on a two-element
        // list stores it at position 2.
        if (index >= listDurations.size()) {
            listDurations.add(newValueduration);
        }
        else {
            listDurations.set(index, newValueduration);
        }
    }

    public File getLastSelectedAudioFile() {
        return lastSelectedAudioFile;
    }

    /**
     * Opens a blocking chooser limited to .mp3 and .m4a files; on cancel it returns null and
     * changes nothing. In replace mode, the chosen file is stored only when id is a valid
     * position, otherwise it is just returned. In add mode it is appended.
     */
    public File showWindowChooseAudioFile(boolean isReplace, int id) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Document");
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Audio files (*.mp3, *.m4a)", "*.mp3", "*.m4a");
        fileChooser.getExtensionFilters().add(extFilter);
        File lastAudio = fileChooser.showOpenDialog(new Stage());
        if (lastAudio != null) {
            lastAudio = lastAudio.getAbsoluteFile();
            if (isReplace) {
                if (id != -1 && pathToFiles.size() > id) {
                    pathToFiles.set(id, lastAudio);
                }
            } else {
                pathToFiles.add(lastAudio);
            }
            lastSelectedAudioFile = lastAudio;
        }
        return lastAudio;
    }

    public void setLastSelectedAudioFile(File lastSelectedAudioFile)
    {
        // A null or empty path is ignored, so the current selection is kept.
        if (lastSelectedAudioFile == null || lastSelectedAudioFile.toString().equals("")) return;
        
        this.lastSelectedAudioFile = lastSelectedAudioFile;
    }

    public void replaceAudio(File lastAudio, File newAudio){
        int i = 0;
        for (File f: pathToFiles) {
            // Entries match by reference with ==, not by equal paths, so lastAudio must be the
            // same object held in the list; every match is replaced.
            if (f == lastAudio) {
                pathToFiles.set(i, newAudio);
                lastSelectedAudioFile = newAudio;
            }
            i++;
        }
    }

    public void saveConcatFile() {
        try {
            Path pathToAudioFile = Paths.get(PreferencesManager.getInstance().appDir.toString(), "audio" + String.valueOf(this.trackIndex) + ".txt");
            // FileWriter truncates the old file, so the file holds only the current pathToFiles.
            FileWriter fileWriter = new FileWriter(pathToAudioFile.toString());
            PrintWriter printWriter = new PrintWriter(fileWriter);
            for (File f: pathToFiles) {
                // Each line has the concat-demuxer form file '<path>', a quote in the path written
                // as '\''; AudioConcat reads this file for the same trackIndex.
                printWriter.println("file '" + f.toString().replace("'", "'\\''") + "'");
            }
            printWriter.close();
        } catch (IOException e){
            this.logger.info("Some problem with save audio{}.txt file for concat audio " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void deleteAudioFile(int index) {
        // A -1 or out-of-range index is ignored here, unlike in cancelAddAudio.
        if (index != -1 && index < pathToFiles.size()) {
            pathToFiles.remove(index);
        }
    }
    
    public void stopMixed() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.dispose();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private MediaPlayer mediaPlayer = null;
    
    /**
     * Any earlier player is released first, so only one plays at a time. For example, start 10 and
     * length 5 play the file from 10 s to 15 s.
     */
    public void playMixed(double start_s, double lenght_s) {
        this.stopMixed();        
        Media sound = new Media(mixedFile.toURI().toString());
        mediaPlayer = new MediaPlayer(sound);
        mediaPlayer.setStartTime(Duration.seconds(start_s));
        System.out.println(start_s);
        System.out.println(start_s + lenght_s);
        mediaPlayer.setStopTime(Duration.seconds(start_s + lenght_s));
        mediaPlayer.play();
    }

    /**
     * Only the file list and the selection are reset; the durations, folder and mixed file keep
     * their values.
     */
    public void clear() {
        pathToFiles = new ArrayList<>();
        lastSelectedAudioFile = new File("");
    }

    RecordingTest rec = new RecordingTest();

    public void record(File pathToFileVideo) {
        this.isStartRecord = true;
        // The folder is created on the first recording, or when the path is only "-audio"; later
        // recordings reuse it.
        if (pathToDirectoryWithAudio.toString().equals("") || pathToDirectoryWithAudio.toString().equals("-audio")) {
            createDirectoryForAudio(pathToFileVideo);
        }
        rec.startRecording(this.pathToDirectoryWithAudio.toPath());
    }

    public File stopRec() {
        // A file is added only if record began a session; otherwise an empty File is returned and
        // the list is unchanged.
        if (isStartRecord) {
            rec.stopRecording();
            pathToFiles.add(rec.pathToCurrentFile);
            lastSelectedAudioFile = rec.pathToCurrentFile;
            isStartRecord = false;
            return rec.pathToCurrentFile;
        }
        return new File("");
    }

    public boolean createDirectoryForAudio(File pathToFileVideo) {
        String nameFileWithoutExtension = ProjectLoaderManager.deleteExtension(pathToFileVideo.toString());
        // The folder is the video path with its extension removed plus -audio<trackIndex>, so for
        // track 1 a base of /v/clip gives /v/clip-audio1.
        Path directoryRecordingAudio = Paths.get(nameFileWithoutExtension + "-audio" + trackIndex);
        try {
            Files.createDirectories(directoryRecordingAudio);
            logger.info("Directory crated: " + directoryRecordingAudio.toString());
        } catch (IOException e) {
            e.printStackTrace();
            logger.warning("Some problem with creating folder for recording audio: " + e.getMessage());
            return false;
        }
        // The fields change only after createDirectories succeeds, and the folder is also stored
        // at this track's slot in ProjectLoaderManager.
        pathToDirectoryWithAudio = directoryRecordingAudio.toFile();
        ProjectLoaderManager.getInstance().directoryAudio[this.trackIndex] = directoryRecordingAudio.toFile();
        return true;
    }
}
