/*
 * Turns a project's frames and mixed audio into a video file through FFmpeg. export starts a
 * daemon thread that writes an ffconcat list of the frame images, builds an FFmpeg command line
 * and hands it to a new Export, which queues it. export returns true as soon as that thread
 * starts. Progress comes back through statusExport and is passed on as SavingStatus values to the
 * one StatusExportListener, which must be registered before export runs. getInstance creates the
 * single instance on first use.
 */
package tech.lanvatec;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;

public class ExportManager implements Export.ExportListener {
    private Logger logger = Logger.getLogger("MainLogger");
    private ResourceBundle bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());

    public static ExportManager instance;

    private StatusExportListener statusExportListener;

    private Path pathToInputFile;

    public static ExportManager getInstance() {
        if (instance == null)
            instance = new ExportManager();
        return instance;
    }

    private ExportManager() {

    }

    /**
     * A later call replaces the earlier listener; null is ignored.
     */
    public void addExportListener(StatusExportListener listener) {
        if (listener != null)
            statusExportListener = listener;
    }

    public boolean export(ContextManager context, String type, File path) {
        // Inside the anonymous Task, this would mean the task, so the manager is captured here as
        // the listener handed to Export.
        Export.ExportListener exportListener = this;
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                statusExportListener.statusExport(ProjectLoaderManager.SavingStatus.EXPORT_START);

                boolean hasAudio = false;
                // Every track slot of context must hold an AudioManager; one track with files is
                // enough to make hasAudio true.
                for (int i = 0; i < Configs.AUDIO_TRACKS_COUNT; i++)
                    hasAudio |= context.getAudioManager(i).getPathToFiles().size() > 0;

                File outputFile = new File(ProjectLoaderManager.deleteExtension(path.toString()) + type);
                // Files.delete sits outside the try, so an IOException here makes the task fail
                // with no further status call.
                if (outputFile.exists()) {
                    Files.delete(outputFile.toPath());
                }
                try {
                    // The list file is always input.txt in the app directory, so each export
                    // overwrites the previous one.
                    pathToInputFile = Paths.get(PreferencesManager.getInstance().appDir.toString(), "input.txt");

                    FileWriter fileWriter = new FileWriter(pathToInputFile.toString());
                    PrintWriter printWriter = new PrintWriter(fileWriter);
                    // Each frame is listed from the "-image" folder next to the output, with its
                    // delay as the duration, a quote in the path written as '\''. The list must
                    // not be empty.
                    printWriter.println("ffconcat version " + 1.0);
                    for (SnapshotModel snapshotModel : context.getListSnapshot()) {
                        printWriter.println("file '" + (ProjectLoaderManager.deleteExtension(path.toString()) + "-image" + "/" + snapshotModel.getSnapshotName()).replace("'", "'\\''") + "'");
                        printWriter.println("duration " + snapshotModel.getDelaySec());
                    }
                    // The last frame is written once more after the loop. The concat demuxer
                    // applies a duration only to an entry that another file follows, so this
                    // repeat lets the final frame hold its delay.
                    printWriter.println("file '" + (ProjectLoaderManager.deleteExtension(path.toString()) + "-image" + "/" + context.getListSnapshot().get(context.getListSnapshot().size() - 1).getSnapshotName()).replace("'", "'\\''") + "'");
                    printWriter.println("duration " + context.getListSnapshot().get(context.getListSnapshot().size()-1).getDelaySec());
                    printWriter.close();
                    String command = "";
                    File fileProj = new File(ProjectLoaderManager.deleteExtension(path.toString()) + type);
                    if(fileProj.exists())
                        Files.delete(fileProj.toPath());
                    String userDirectory = new File("").getAbsolutePath();
                    // ffmpeg is looked up in the process working directory, not on the system
                    // path.
                    String pathToFfmpeg = Paths.get(userDirectory, "ffmpeg").toString();
                    double delay = context.getTotalDelayInSecond();
                    // Rounded to whole milliseconds, so 12.7 s gives 12700 and the output lasts
                    // the sum of the delays.
                    String durationOutputFile = " -t " + ParseOutputHelper.convertTime( Math.round(delay * 1000) ) + " ";
                    // With audio, the first input is the mixedFile of track 0. -safe 0 lets the
                    // list carry absolute paths, -c:a copy keeps the audio stream unconverted, and
                    // fps=25 resamples the frames to 25 per second.
                    if (hasAudio)
                        command = '"' + pathToFfmpeg + '"' + " -y -i " + '"' + context.getAudioManager(0).mixedFile + '"' + " -safe 0 -i " + '"' + pathToInputFile + '"' + "  -c:a copy -vf fps=25 "+ durationOutputFile + '"' + ProjectLoaderManager.deleteExtension(path.toString()) + type + '"';
                    else
                         command = '"' + pathToFfmpeg + '"' + " -y -safe 0 -i " + '"' + pathToInputFile + '"' + " -c:a copy -vf fps=25 "+ durationOutputFile + '"' + ProjectLoaderManager.deleteExtension(path.toString()) + type+ '"';
                    System.out.println(command);

                    // Only queues the command; completion is reported later through statusExport,
                    // after call has returned.
                    new Export(0, exportListener, command);
                } catch (IOException ex) {
                    logger.info("Some problem with export project" + ex.getMessage());
                    ex.printStackTrace();
                    return null;
                }
                return null;
            }
        };

        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private void showStatusExport(String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("");
        alert.setHeaderText(message);
        alert.show();
    }


    @Override
    public void statusExport(boolean exportFinished) {
        // true maps to EXPORT_FINISHED and false to EXPORT_IN_PROCESSING; a listener must have
        // been registered.
        if (exportFinished) {
            statusExportListener.statusExport(ProjectLoaderManager.SavingStatus.EXPORT_FINISHED);
        } else {
            statusExportListener.statusExport(ProjectLoaderManager.SavingStatus.EXPORT_IN_PROCESSING);
        }
    }

    interface StatusExportListener {
        void statusExport(ProjectLoaderManager.SavingStatus message);
    }
}
