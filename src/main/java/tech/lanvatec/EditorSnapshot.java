/*
 * Opens a frame's image in mspaint.exe on a separate thread. The constructor first writes the
 * image to path only if no file exists there, so earlier edits on disk are kept. startChanges
 * starts the thread, whose run launches the program and logs an IOException when launching fails.
 */
package tech.lanvatec;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.Image;

public class EditorSnapshot extends Thread {
    private Path path;
    Logger logger = Logger.getLogger("MainLogger");

    public EditorSnapshot(Path path, Image image) {
        this.path = path;
        if(!path.toFile().exists())
            ProjectLoaderManager.getInstance().saveImageToFolder(image, path.toFile());
    }

    @Override
    public void run() {
        Runtime rt = Runtime.getRuntime();
        try {
            rt.exec(new String[] {"mspaint.exe", path.toString()});
        } catch (IOException e) {
            e.printStackTrace();
            logger.log(Level.WARNING, e.getMessage());
        }
    }

    public void startChanges() {
        start();
    }

    public void stopChanges() {
        interrupt();
    }
}
