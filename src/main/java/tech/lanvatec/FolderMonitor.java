package tech.lanvatec;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * klass FolderMonitor
 * Extends thread, watches a folder and notifies listeners about created or modified files
 */
public class FolderMonitor extends Thread {
    Path dir; // path to folder, which we listening in folder
    boolean needMonitoring;
    boolean needSetNewDir;

    private static FolderMonitor instance;

    ArrayList<FolderMonitorListener> listeners;

    /**
     * Creates the single monitor on first call; it starts watching only through
     * startMonitorFolder.
     */
    public static FolderMonitor getInstance() {
        if (instance == null) {
            instance = new FolderMonitor();
        }
        return instance;
    }


    /**
     * Listener, should implements in recipient
     */
    public interface FolderMonitorListener {
        void fileModify(Path p);
    }

    Logger logger = Logger.getLogger("MainLogger");

    /**
     * Constructor no param, sets listeners, set flag
     */
    private FolderMonitor() {
        listeners = new ArrayList<>();
        needMonitoring = false;
        needSetNewDir = true;
        requiredStop = false;
    }

    /**
     * Method for adding listeners
     *
     * @param listener - recipient listener, should implements in recipient
     */
    public void addListener(FolderMonitorListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }


    public void stopFolderMonitor() {
        needMonitoring = false;
        this.interrupt(); //interrupt from thread, exception in run()
    }

    private boolean requiredStop;
    /**
     * while true, file events are not forwarded to listeners
     */
    public static boolean isResave = false;


    /**
     * Method start lisening folder, when event create, call method fileModify() from listener
     */
    public void run() {
        // dir must be set before start, which startMonitorFolder does.
        System.out.println("Start folder monitoring " + dir.toString());
        WatchService watcher = null;
        while (needMonitoring) {
            // One watch service is kept from batch to batch, so no event between two batches is
            // lost. After an interrupt (a changed dir) or a lost folder a new one is registered,
            // and the old one is closed.
            try {
                if (needSetNewDir) {
                    needSetNewDir = false;
                    if (watcher != null)
                        watcher.close();
                    watcher = dir.getFileSystem().newWatchService();
                    System.out.println("Watching path: " + dir);

                    dir.register(watcher,
                            StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_DELETE,
                            StandardWatchEventKinds.ENTRY_MODIFY);
                }


                // Wait for the next batch of events
                WatchKey watchKey = watcher.take();

                // Dequeueing events
                List<WatchEvent<?>> events = watchKey.pollEvents();

                for (WatchEvent event : events) {
                    if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE || event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                        // The event context is relative to the watched folder, so it is joined
                        // with dir.
                        Path pathToFile = Paths.get(String.valueOf(dir), event.context().toString());
                        // isResave is read when the event arrives; events skipped while it is true
                        // are not replayed.
                        if (!isResave) // skip notifications while resaving
                            Platform.runLater(() -> FileModifyEvent(pathToFile));
                        System.out.println("Created : " + event.context().toString());
                    }
                    if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                        System.out.println("Delete: " + event.context().toString());
                    }
                    if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                    }
                }
                // A folder deleted and made again (each save) gives an invalid key.
                if (!watchKey.reset())
                    needSetNewDir = true;
            } catch (InterruptedException | IOException e) {
                needSetNewDir = true;
                System.out.println("interrupt done");
                logger.log(Level.WARNING, e.getMessage());
            }
        }
        try {
            if (watcher != null)
                watcher.close();
        } catch (IOException e) {
            logger.log(Level.WARNING, e.getMessage());
        }
    }


    public void startMonitorFolder(String path) {
        if (dir != Paths.get(path)) {
            dir = Paths.get(path);
            // A thread can be started only once, so a running monitor is switched to the new
            // folder by interrupting it.
            if (needMonitoring) {
                System.out.println("need interrupt");
                needSetNewDir = true;
                this.interrupt();

            } else if (getState() == State.NEW) {
                needMonitoring = true;
                // Daemon, so the watcher does not keep the JVM alive.
                this.setDaemon(true);
                this.start();
            } else {
                // A stopped monitor's thread can't start again, so a new monitor with the same
                // listeners takes its place.
                instance = new FolderMonitor();
                instance.listeners = listeners;
                instance.startMonitorFolder(path);
            }
        }

    }


    public void stopMonitorFolder() {
        needMonitoring = false;
        this.interrupt();
    }

    /**
     * External method for calling fileModify() from listeners
     */
    private void FileModifyEvent(Path path) {
        for (FolderMonitorListener listener : listeners) {
            listener.fileModify(path);
        }
    }


}
