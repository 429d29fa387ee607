/*
 * Mixes several audio files into one mixed.mp3 with ffmpeg's amix filter. startProcessing deletes
 * any earlier output and adds one quoted -i per file in list order. It sets amix's input count to
 * the list size and queues the command with queue index 0 and timeoutMs. With duration=longest the
 * result lasts as long as the longest input. When the helper reports that the process is no longer
 * running, the listener receives mixedFile, the path chosen in the most recent startProcessing
 * call.
 */
package tech.lanvatec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AudioTracksMixer implements FFmpegRunHelper.StatusProcess {
    private AudioTracksMixerListener listener;
    private char dm = '\"'; //"quotmark"    //cmd wants all pathes in "" so we define this variable=" and insert in our query
    private File mixedFile;
    private Logger logger = Logger.getLogger("MainLogger");
    /**
     * Passed as the fourth HelperForQueue argument; the other requesters shown use the
     * three-argument form.
     */
    private long timeoutMs = 2000000L;

    public AudioTracksMixer(AudioTracksMixerListener _listener) {
        if (_listener != null) {
            listener = _listener;
        }
    }

    public void startProcessing(ArrayList<File> audioFiles, File pathToDirectory) {
        String mixedName = pathToDirectory + "/mixed.mp3";
        logger.log(Level.SEVERE, "AudioTracksMixer startProcessing " + audioFiles  );
        mixedFile = new File(mixedName);
        // A failed delete is only logged; -y still lets ffmpeg overwrite the file.
        if (mixedFile.exists()) {
            try {
                Files.delete(mixedFile.toPath());
            } catch (IOException e) {
                e.printStackTrace();
                logger.log(Level.WARNING, e.getMessage());
            }
        }

        String userDirectory = new File("").getAbsolutePath();
        String pathToFfmpeg = Paths.get(userDirectory, "ffmpeg").toString();
        String inputs = "";
        // For a.mp3 and b.mp3 this builds -i "a.mp3" -i "b.mp3", and the filter becomes
        // amix=inputs=2.
        for (File f : audioFiles) {
            inputs +=  " -i " +dm+ f.toPath() + dm;
        }
        String command = dm + pathToFfmpeg + dm + inputs + " -filter_complex amix=inputs=" + audioFiles.size() + ":duration=longest " +dm+ mixedName + dm + " -y";
        //"ffmpeg.exe -i "path obj 1" -i "path obj 2" -filter_complex amix=inputs=2:duration=longest "path output mp3" -y"
        logger.log(Level.SEVERE, "AudioTracksMixer ffmpeg command executed: " + command);
        FFmpegRunHelper.HelperForQueue helper = new FFmpegRunHelper.HelperForQueue(this, command, 0, timeoutMs);
        FFmpegRunHelper.getInstance().PushCommand(helper);
    }

    @Override
    public void ProgressStatusProcess(boolean processIsRunning) {
        // The callback is sent only when a listener was given to the constructor.
        if (!processIsRunning && this.listener != null) {
            logger.log(Level.SEVERE, "Send callback to listener" + listener.toString() + "and destroy thread. State thread - " + FFmpegRunHelper.getInstance().getState().toString());
            listener.TracksMixingCompleted(this.mixedFile);
        }
    }

    @Override
    public void ProcessFrozen() {
        System.out.println("Process Frozen in AudioTracksMixer");
    }

    @Override
    public void FFMpegOutputReceived(int trackIndex, String message) {

    }

    interface AudioTracksMixerListener {
        void TracksMixingCompleted(File media);
    }
}
