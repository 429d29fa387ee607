/*
 * Reads audio durations by running ffmpeg -i on a file and parsing the "Duration: " text from its
 * whole output, either for one file or for a list of files. In list mode the files are probed one
 * at a time. Each output adds one duration in seconds and queues the next file, and after the last
 * one the full list goes to the listener. Mode, file list, position and collected durations are
 * all instance state, so one object handles one request at a time. Result callbacks run on the
 * JavaFX thread through Platform.runLater; the error callback runs on the caller's thread.
 */
package tech.lanvatec;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

public class AudioMetadata implements FFmpegRunHelper.StatusProcess{
    /**
     * Selects which branch of FFMpegOutputReceived handles the output; each request method sets
     * it.
     */
    boolean singleAudioDurationMode = false;
    AudioMetadataListener listener;
    int indexRequestItem;
    ArrayList<File> files = new ArrayList<>();
    ArrayList<Double> listDurations;
    Path path;
    Logger logger = Logger.getLogger("MainLogger");

    AudioMetadata(AudioMetadataListener _listener) {
        if (_listener != null) {
            this.listener = _listener;
        }
        this.listDurations = new ArrayList<>();
        this.indexRequestItem = -1;
    }

    public void requestAudioDuration(int index, Path path) {
        singleAudioDurationMode = true;
        // The file list is replaced with this one path so that an error callback reports it; the
        // absolute path is kept for the result callback.
        files.clear();
        files.add(path.toFile());
        this.path = path.toAbsolutePath();
        String userDirectory = new File("").getAbsolutePath();
        String pathToFfmpeg = Paths.get(userDirectory, "ffmpeg").toString();
        // With only an input and no output, ffmpeg prints the input's details, including its
        // Duration line, and produces no file.
        String command = '"' + pathToFfmpeg + '"' + " -i " + '"' + this.path  + '"';
        FFmpegRunHelper.HelperForQueue helper = new FFmpegRunHelper.HelperForQueue(this, command, index);
        FFmpegRunHelper.getInstance().PushCommand(helper);
        logger.log(Level.SEVERE, "Request for a single file duration was created. File - " + this.path + ". Status thread - " + FFmpegRunHelper.getInstance().getState().toString());
    }

    public void requestAudioListDurations(int index, ArrayList<File> _files) {
        singleAudioDurationMode = false;

        // The first file is queued here and each later one from FFMpegOutputReceived; _files must
        // not be empty, since get(0) is called at once, and the list is stored by reference.
        this.indexRequestItem = 0;
        this.listDurations = new ArrayList<>(); // a new list, as the last one was handed to the listener
        this.files = _files;
        String userDirectory = new File("").getAbsolutePath();
        String pathToFfmpeg = Paths.get(userDirectory, "ffmpeg").toString();
        String command = '"' + pathToFfmpeg + '"' + " -i " + '"' + _files.get(this.indexRequestItem) + '"';
        FFmpegRunHelper.HelperForQueue helper = new FFmpegRunHelper.HelperForQueue(this, command, index);
        FFmpegRunHelper.getInstance().PushCommand(helper);
        logger.log(Level.SEVERE, "Request list durations in AudioMetadata " + FFmpegRunHelper.getInstance().getId() + ". Status thread - " + FFmpegRunHelper.getInstance().getState().toString());
    }

    public void setCachedListDuration(int index) {
        // Sends the current listDurations again without running ffmpeg; a listener must be set,
        // and index arrives as the track index.
        Platform.runLater(() -> {
            this.listener.AudioListDurationComputed(index, listDurations);
        });
        System.out.println("setCachedListDuration");
    }

    @Override
    public void ProgressStatusProcess(boolean processIsRunning) {

    }

    @Override
    public void ProcessFrozen() {
        System.out.println("Process Frozen in AudioMetadata");
    }

    @Override
    public void FFMpegOutputReceived(int trackIndex, String message) {
        // в этом методе парсин цельного outputa. Лучше было бы парсить в реальном времени

        if (message == null) {
            // A null output is reported as an error for the current file list and ends handling,
            // while empty output returns with no callback.
            logger.log(Level.WARNING, "Something went wrong (msg=null) while audio duration receiving for track index = " + trackIndex);
            if (this.listener != null)
                this.listener.AudioDurationError(trackIndex,files);
            return;
        }
        if (message.equals("")) return;

        // In list mode each parsed value is divided by 1000.0 before it is stored, so 83500 is
        // stored as 83.5.
        if (!singleAudioDurationMode) {
            // parse msg and extract duration list value
            long duration = extractDurationFromString(message);

            // add value to accumulated duration list
            listDurations.add(duration/1000.0);

            // check whether no more audios to parse
            indexRequestItem++;
            // The next file is queued with the same trackIndex, so its output arrives under the
            // same index.
            if (indexRequestItem < files.size()) {
                logger.log(Level.SEVERE, "Delete previous thread for getting new duration from list durations. Thread - " + FFmpegRunHelper.getInstance().getId() +
                        ". State thread - " + FFmpegRunHelper.getInstance().getState());

                // parse next audio for duration
                String userDirectory = new File("").getAbsolutePath();
                String pathToFfmpeg = Paths.get(userDirectory, "ffmpeg").toString();
                String command = '"' + pathToFfmpeg + '"' + " -i " + '"' + files.get(indexRequestItem) + '"';
                FFmpegRunHelper.HelperForQueue helper = new FFmpegRunHelper.HelperForQueue(this, command, trackIndex);
                FFmpegRunHelper.getInstance().PushCommand(helper);

                logger.log(Level.SEVERE, "Create new thread for getting new duration from list durations. Thread - " + FFmpegRunHelper.getInstance().getId() +
                        ". State thread - " + FFmpegRunHelper.getInstance().getState());

                // no audios to parse for duration... return results
            } else if (this.listener != null) {
                logger.log(Level.SEVERE, "Delete thread when get list and send callback listener. Thread - " + FFmpegRunHelper.getInstance().getId() +
                        ". State thread - " + FFmpegRunHelper.getInstance().getState() + ". Listener - " + listener.toString());

                Platform.runLater(() -> {
                    this.listener.AudioListDurationComputed(trackIndex, listDurations);
                });
            }
        } else {
            // parse msg and extract duration value
            long duration = extractDurationFromString(message);

            // Single mode hands the listener the long value undivided, unlike list mode.
            logger.log(Level.SEVERE, "Single audio duration for file: " + path + ", track index: " + trackIndex + " | sec: " + duration / 1000f);
            if (this.listener != null) {
                logger.log(Level.SEVERE, "Delete thread and send callback to listener. Thread - " + FFmpegRunHelper.getInstance().getId() + ". State thread - " + FFmpegRunHelper.getInstance().getState() + ". Listener - " + listener.toString());

                Platform.runLater(() -> {
                    this.listener.AudioDurationComputed(trackIndex, duration, path.toFile());
                });
            }
        }
    }

    /**
     * Takes the text between "Duration: " and the next comma and converts it with
     * ParseOutputHelper.convertTime; if no such text is found it logs the output and returns 0, so
     * a failed parse yields a zero duration, not an error callback.
     */
    private long extractDurationFromString(String durationMsg) {
        // parse msg and extract duration value
        String durationAudioStr = ParseOutputHelper.findSubstring(durationMsg, "Duration: ", ",");
        long duration = 0L;
        if (durationAudioStr != null) {
            duration = ParseOutputHelper.convertTime(durationAudioStr);
        }
        else{
            logger.log(Level.WARNING, "BAD audio duration, ffmpeg stdout: " + durationMsg);
        }

        return duration;
    }

    /**
     * The long duration is sent in single mode and seconds per file in list mode;
     * AudioDurationError receives the file list that was active when the null output came in.
     */
    interface AudioMetadataListener {
        void AudioDurationComputed(int trackIndex, long duration, File file);
        void AudioListDurationComputed(int trackIndex, ArrayList<Double> listDuration);
        void AudioDurationError(int trackIndex, ArrayList<File> files);
    }
}
