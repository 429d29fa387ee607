/*
 * Re-encodes the audio of one input file to 44.1 kHz, two channels and 192 kbit/s with one queued
 * ffmpeg run; -vn drops any video stream. The constructor builds the command and queues it right
 * away. Once the helper reports that the process is no longer running, ProgressStatusProcess
 * passes the track index, the input file and the output file to the listener. The listener must be
 * non-null, because both the constructor's log line and the finish callback call it without a
 * check.
 */
package tech.lanvatec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AudioConverter implements FFmpegRunHelper.StatusProcess {
    private char dm = '\"'; //"quotmark"    //cmd wants all pathes in "" so we define this variable=" and insert in our query
    Logger logger = Logger.getLogger("MainLogger");
    AudioConverterListener listener;
    File fileInput;
    File newFile;
    int trackIndex;

    AudioConverter(int index, File fileInput, Path outFile, AudioConverterListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
        this.trackIndex = index;
        this.fileInput = fileInput;
        this.newFile = outFile.toFile();
        logger.log(Level.SEVERE, "Create AudioConverter with fileInput " + fileInput + " and outFile " + newFile + ". Listener - " + listener.toString().getBytes(StandardCharsets.UTF_8).toString());
        String userDirectory = new File("").getAbsolutePath();
        String pathToFfmpeg = Paths.get(userDirectory, "ffmpeg").toString();
        // No -f option is given, so ffmpeg picks the output format from the extension of outFile.
        String command = dm + pathToFfmpeg + dm + " -i " + dm + fileInput.toPath() + dm + " -vn -ar 44100 -ac 2 -b:a 192k " +dm+ newFile + dm;
        
        try {
            byte[] utf8Bytes = command.getBytes("UTF-8");
            command = new String(utf8Bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, e.getMessage());
        }
        FFmpegRunHelper.HelperForQueue helper = new FFmpegRunHelper.HelperForQueue(this, command, index);
        FFmpegRunHelper.getInstance().PushCommand(helper);
    }

    @Override
    public void ProgressStatusProcess(boolean processIsRunning) {
        // This fires on every report that the process is not running, so the listener gets one
        // callback for each such report.
        if (!processIsRunning) {
            logger.log(Level.SEVERE, "Send callback to listener" + listener.toString() + "and destroy thread. State thread - " + FFmpegRunHelper.getInstance().getState().toString());
            listener.ConvertFinished(this.trackIndex, this.fileInput, this.newFile);
        }
    }

    @Override
    public void ProcessFrozen() {
        System.out.println("Process Frozen in AudioConvert");
    }

    @Override
    public void FFMpegOutputReceived(int trackIndex, String message) {

    }

    interface AudioConverterListener {
        void ConvertFinished(int trackIndex, File mediaInput, File mediaOutput);
    }
}
