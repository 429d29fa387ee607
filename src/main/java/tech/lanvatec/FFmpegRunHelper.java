package tech.lanvatec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs queued command lines one at a time on this thread, reporting each one's progress through
 * the listener stored with it.
 */
public class FFmpegRunHelper extends Thread {
    Logger logger = Logger.getLogger("MainLogger");

    private static FFmpegRunHelper instance; // singleton instance

    private final Queue<HelperForQueue> queuesCommand = new ConcurrentLinkedQueue<>(); // pushed from other threads
    public static boolean runThread;
    public boolean isRecord;

    /**
     * Interface for determining the state of the thread executing ffmpegRunner command
     */
    public interface StatusProcess {
        void ProgressStatusProcess(boolean isRunning); //determine if the thread is running or not

        void ProcessFrozen(); //called when the process exceeds its timeout and is destroyed

        void FFMpegOutputReceived(int idx, String s); // receives the error stream output of the finished process
    }

    public CommandLineWrapper getStreamWrapper(InputStream is, String type) { //return (type) read buffer
        return new CommandLineWrapper(is, type);
    }

    public class CommandLineWrapper extends Thread { //reading buffer from I / O stream
        InputStream is = null; // stream to read
        String type = null; // [ERROR, OUTPUT]
        String message = null;
        Logger logger = Logger.getLogger("MainLogger");


        public String getMessage() {
            return message;
        }

        CommandLineWrapper(InputStream is, String type) { //initialisation
            this.is = is;
            this.type = type;
        }

        public void run() {
            try {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(is)); //creating a buffer of sample readings
                String line = "";
                while ((line = br.readLine()) != null) { //while there is something to read
                    // The buffer stays null until the first line is read, and every line gets a
                    // trailing newline.
                    message = (message == null ? "" : message) + line + "\n"; //add lines to the buffer
                }
            } catch (IOException ioe) { //catch any error
                ioe.printStackTrace();
                logger.log(Level.WARNING, ioe.getMessage());
            }
        }
    }
    public static class HelperForQueue {
        String command;
        StatusProcess listener;
        int trackIndex;
        long timeoutMs;

        HelperForQueue(StatusProcess listener, String command, int index) {
            this.listener = listener;
            this.command = command;
            trackIndex = index;
            // 20000 ms polled every 50 ms allows about 400 checks before the process is destroyed.
            timeoutMs = 20000; // default timeout: 20 seconds
        }

        HelperForQueue(StatusProcess listener, String command, int index, long timeoutMs) {
            this.listener = listener;
            this.command = command;
            trackIndex = index;
            this.timeoutMs = timeoutMs;
        }
    }

    /**
     * Null items are ignored; the rest run in the order they were pushed.
     */
    public void PushCommand(HelperForQueue item){
        if (item != null)
            queuesCommand.add(item);
    }
    public static FFmpegRunHelper getInstance() {
        if (instance == null) {
            instance = new FFmpegRunHelper();
        }
        return instance;
    }

    FFmpegRunHelper() {
        this.runThread = true;
        isRecord = false;
    }

    @Override
    public void run() {
        Runtime rt = Runtime.getRuntime();
        while (true)
            try {
                // The next command is taken only after the current one ends or is destroyed.
                if (queuesCommand.size() != 0) {
                    HelperForQueue taskData = queuesCommand.poll();
                    // Paths in the command are wrapped in double quotes. It is split at spaces
                    // outside them and the quotes are dropped, because Runtime.exec(String) would
                    // split inside them and keep the quotes in the arguments.
                    ArrayList<String> args = new ArrayList<>();
                    Matcher arg = Pattern.compile("(?:\"[^\"]*\"|[^\\s\"])+").matcher(taskData.command);
                    while (arg.find()) args.add(arg.group().replace("\"", ""));
                    Process process;
                    try {
                        process = rt.exec(args.toArray(new String[0]));
                    } catch (IOException e) { // not started: the task ends with no output
                        logger.log(Level.WARNING, e.getMessage());
                        taskData.listener.ProgressStatusProcess(false);
                        taskData.listener.FFMpegOutputReceived(taskData.trackIndex, null);
                        continue;
                    }

                    System.out.println("Command - " + taskData.command);
                    taskData.listener.ProgressStatusProcess(true);

                    // Both streams are drained on their own threads so the process does not stall
                    // on a full pipe.
                    CommandLineWrapper error = getStreamWrapper(process.getErrorStream(), "ERROR");
                    CommandLineWrapper output = getStreamWrapper(process.getInputStream(), "OUTPUT");

                    error.start();
                    output.start();

                    long timeStart = System.currentTimeMillis();
                    System.out.println("Before loop in ffmpeg");
                    while (process.isAlive()) {

                        System.out.println("While loop in ffmpeg");
                        if (timeStart + taskData.timeoutMs <= System.currentTimeMillis()) { // if process freezing, kill it
                            taskData.listener.ProcessFrozen();
                            process.destroy();
                            logger.log(Level.WARNING, "ffmpeg ProcessFrozen, destroy it");
                            break; // exit from loop
                        }
                        taskData.listener.ProgressStatusProcess(true);
                        Thread.sleep(50);
                    }
                    // The error reader is waited for, so its whole output is handed over.
                    taskData.listener.ProgressStatusProcess(false);
                    error.join(taskData.timeoutMs);


                    // error.message is null if the process wrote nothing to its error stream.
                    taskData.listener.FFMpegOutputReceived(taskData.trackIndex, error.message);

                    System.out.println("After loop in ffmpeg");
                    // A process destroyed after the timeout may still be alive here, so it is
                    // asked to end again.
                    if (process.isAlive())
                        process.destroy();
                } else { // empty queue
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                logger.log(Level.WARNING, e.getMessage());
                return; // an interrupt ends the runner
            }

    }}
