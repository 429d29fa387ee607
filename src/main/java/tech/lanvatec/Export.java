/*
 * Queues one FFmpeg command on FFmpegRunHelper as soon as it is constructed, and relays the
 * queue's progress to an ExportListener. The listener gets statusExport(true) once the process
 * reports it is no longer running, and false while it runs. A frozen process is only printed, and
 * FFmpeg output is ignored.
 */
package tech.lanvatec;

public class Export implements FFmpegRunHelper.StatusProcess {

    ExportListener listener;

    Export(int trackIndex, ExportListener listener, String command) {
        this.listener = listener;
        FFmpegRunHelper.HelperForQueue helper = new FFmpegRunHelper.HelperForQueue(this, command, trackIndex);
        FFmpegRunHelper.getInstance().PushCommand(helper);
    }

    @Override
    public void ProgressStatusProcess(boolean processIsRunning) {
        //ProcessStatus - process is finish
        if (!processIsRunning) {
            listener.statusExport(true);
        }
        else
            listener.statusExport(false);
    }

    @Override
    public void ProcessFrozen() {
        System.out.println("Process Frozen in Export");
    }

    @Override
    public void FFMpegOutputReceived(int trackIndex, String message) {

    }

    interface ExportListener {
        void statusExport(boolean exportFinished);
    }
}
