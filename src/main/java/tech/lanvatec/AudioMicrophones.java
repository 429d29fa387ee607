/*
 * Queues an ffmpeg run at construction that lists DirectShow devices, using a dummy input. The
 * whole output goes to ParseOutputHelper.findMicrophones, and the names it returns are handed to
 * the listener. Status and freeze reports are ignored.
 */
package tech.lanvatec;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;

public class AudioMicrophones implements FFmpegRunHelper.StatusProcess {
    /**
     * These field initializers run before the constructor body, so the command is ready when it is
     * queued.
     */
    String userDirectory = new File("").getAbsolutePath();
    String pathToFfmpeg = Paths.get(userDirectory, "ffmpeg").toString();
    String command = '"' + pathToFfmpeg + '"' + " -list_devices true -f dshow -i dummy";
    AudioMicrophonesListener listener;


    AudioMicrophones(int index, AudioMicrophonesListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
        FFmpegRunHelper.HelperForQueue helper = new FFmpegRunHelper.HelperForQueue(this, command, index);
        FFmpegRunHelper.getInstance().PushCommand(helper);
    }

    public interface AudioMicrophonesListener {
        void SetListMicro(ArrayList<String> listMicro);
    }

    @Override
    public void ProgressStatusProcess(boolean processIsRunning) {

    }

    @Override
    public void ProcessFrozen() {

    }

    @Override
    public void FFMpegOutputReceived(int trackIndex, String message) {
        ArrayList<String> listMicro = ParseOutputHelper.findMicrophones(message);
        if (this.listener != null) {
            this.listener.SetListMicro(listMicro);
        }
    }
}
