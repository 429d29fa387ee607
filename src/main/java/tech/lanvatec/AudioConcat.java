/*
 * Joins one track's audio files into a single concat.mp3 in the given directory by queuing an
 * ffmpeg concat-demuxer command as soon as the object is built. ffmpeg reads the list of files
 * from audio<index>.txt in the app directory, the file AudioManager.saveConcatFile writes for the
 * same track index, so that list must be saved before construction. With -c copy the streams are
 * joined without re-encoding. When FFmpegRunHelper reports that the process is no longer running,
 * the listener receives the track index and the output file.
 */
package tech.lanvatec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AudioConcat implements FFmpegRunHelper.StatusProcess {
    private char dm = '\"'; //"quotmark"    //cmd wants all pathes in "" so we define this variable=" and insert in our query

    Logger logger = Logger.getLogger("MainLogger");

    AudioConcatListener listener;
    int trackIndex;
    File concatFile;
    /**
     * If no listener is passed, the field stays null and the finish callback is skipped; i is used
     * both for the list file name and as the queue index.
     */
    AudioConcat(int i, AudioConcatListener _listener,  File pathToDirectory) {
        if (_listener != null) {
            this.listener = _listener;
        }
        trackIndex = i;
        String concatName =  pathToDirectory + "/concat.mp3";
        logger.log(Level.SEVERE, "Create AudioConcat with concatFile" + concatName );
        concatFile = new File(concatName);
        // Any earlier output is removed first, and a failed delete is only logged; the -y flag
        // still lets ffmpeg overwrite the file.
        if (concatFile.exists()) {
            try {
                Files.delete(concatFile.toPath());
            } catch (IOException e) {
                e.printStackTrace();
                logger.log(Level.WARNING, e.getMessage());
            }
        }
        // ffmpeg is run from the process working directory, because an empty File resolves to that
        // directory.
        String userDirectory = new File("").getAbsolutePath();
        String pathToFfmpeg = Paths.get(userDirectory, "ffmpeg").toString();
        Path pathToAudioFile = Paths.get(PreferencesManager.getInstance().appDir.toString(), "audio" + i + ".txt");
        //ffmpeg.exe -y -safe 0 -f concat -i 123.txt -c copy OutsampleMerge.mp3
        String command = dm + pathToFfmpeg + dm + " -y -safe 0 -f concat -i " + dm + pathToAudioFile + dm + " -c copy " +dm+ concatName + dm;
        logger.log(Level.SEVERE, "AudioConcat ffmpeg command executed: " + command);
        FFmpegRunHelper.HelperForQueue helper = new FFmpegRunHelper.HelperForQueue(this, command, i);
        FFmpegRunHelper.getInstance().PushCommand(helper);
    }
    @Override
    public void ProgressStatusProcess(boolean processIsRunning) {
        if (!processIsRunning && this.listener != null) {
            logger.log(Level.SEVERE, "Send callback to listener" + listener.toString() + "and destroy thread. State thread - " + FFmpegRunHelper.getInstance().getState().toString());
            listener.AudioConcatenationCompleted(this.trackIndex, concatFile);
        }
    }

    @Override
    public void ProcessFrozen() {
        System.out.println("Process Frozen in AudioConcat");
    }

    @Override
    public void FFMpegOutputReceived(int trackIndex, String message) {

    }

    interface AudioConcatListener {
        void AudioConcatenationCompleted(int trackIndex, File media);
    }
}
