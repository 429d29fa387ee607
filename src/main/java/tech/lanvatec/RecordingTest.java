/*
 * Records mono microphone audio into a WAV file on a background thread until stopRecording ends
 * it. startRecording opens a TargetDataLine in 16-bit signed big-endian PCM at 44.1 kHz and names
 * the file record_<timestamp>.wav in the given folder. AudioSystem.write then streams the line
 * into that file and blocks until the line is stopped and closed. Errors are shown in Swing
 * dialogs and logged.
 */
package tech.lanvatec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JOptionPane;

class RecordingTest {
    public File pathToCurrentFile;
    private String soundFileName;
    private String filename = "record_";
    private int suffix = 0;
    private AudioFileFormat.Type fileType = AudioFileFormat.Type.WAVE;
    private int MONO = 1;
    private AudioFormat format =
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100, 16, MONO, 2, 44100, true);
    /**
     * Shared between the recording thread and stopRecording. stopRecording relies on the thread
     * having assigned it already.
     */
    private TargetDataLine mike;
    ResourceBundle bundle;
    Logger logger = Logger.getLogger("MainLogger");
    public void startRecording(Path pathForRecord) {

        new Thread() {
            @Override
            public void run() {
                bundle  = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());

                DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
                // The dialog only informs the user; execution still goes on to getLine below.
                if (!AudioSystem.isLineSupported(info)) {
                    JOptionPane.showMessageDialog(null,
                            bundle.getString("line_not_supported") + info, bundle.getString("line_not_supported"),
                            JOptionPane.ERROR_MESSAGE);
                }
                try {
                    mike = (TargetDataLine) AudioSystem.getLine(info);
                    mike.open(format, mike.getBufferSize());
                    AudioInputStream sound = new AudioInputStream(mike);
                    mike.start();
                    // The timestamp has one-second resolution, so two recordings started in the
                    // same second in one folder get the same file name.
                    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
                    LocalDateTime now = LocalDateTime.now();
                    File fileRec = new File(pathForRecord + "/" + filename + dtf.format(now) + ".wav");
                    // Set before write blocks, so stopRec() hands over the recording that is running.
                    pathToCurrentFile = fileRec;
                    AudioSystem.write(sound, fileType, fileRec);
                } catch (LineUnavailableException ex) {
                    JOptionPane.showMessageDialog(null,
                            bundle.getString("line_not_available") + ex, bundle.getString("line_not_available"),
                            JOptionPane.ERROR_MESSAGE);
                    logger.log(Level.WARNING, ex.getMessage());
                } catch (IOException ex) {
                    mike.close(); // the line is given back when the file can't be written
                    JOptionPane.showMessageDialog(null, "I/O Error " + ex,
                            "I/O Error", JOptionPane.ERROR_MESSAGE);
                    logger.log(Level.WARNING, ex.getMessage());
                }
            }
        }.start();
    }

    public void stopRecording() {
        // Stopping and closing the line ends the AudioInputStream, which lets AudioSystem.write on
        // the recording thread finish the file and return.
        mike.stop();
        mike.close();
    }
}
