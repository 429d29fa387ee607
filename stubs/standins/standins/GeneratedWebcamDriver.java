// Stand-in, for runs here only: a webcam driver for the stop-motion studio whose cameras draw
// their own frames (a moving ball, a clock and a frame counter), so the live view, snapshots and
// time-lapse work on a machine without a camera. Installed by StudioLauncher.
package standins;

import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;
import com.github.sarxos.webcam.WebcamResolution;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

public class GeneratedWebcamDriver implements WebcamDriver {

    private final List<WebcamDevice> devices = Arrays.asList(
            new GeneratedCamera("Stand-in camera 1", new Color(40, 90, 160)),
            new GeneratedCamera("Stand-in camera 2", new Color(150, 70, 40)));

    @Override
    public List<WebcamDevice> getDevices() {
        return devices;
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

    static class GeneratedCamera implements WebcamDevice {
        private static final long FRAME_MS = 100;
        private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss.S");

        private final String name;
        private final Color background;
        private final Dimension[] resolutions = {WebcamResolution.VGA.getSize(), WebcamResolution.HD.getSize()};
        private Dimension resolution = resolutions[0];
        private volatile boolean open = false;
        private long frames = 0;
        private long lastFrameAt = 0;

        GeneratedCamera(String name, Color background) {
            this.name = name;
            this.background = background;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Dimension[] getResolutions() {
            return resolutions;
        }

        @Override
        public Dimension getResolution() {
            return resolution;
        }

        @Override
        public void setResolution(Dimension size) {
            resolution = size;
        }

        /**
         * Paced like a camera at 10 frames per second; null once closed.
         */
        @Override
        public synchronized BufferedImage getImage() {
            if (!open) {
                return null;
            }
            long wait = lastFrameAt + FRAME_MS - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            lastFrameAt = System.currentTimeMillis();
            frames++;

            int w = resolution.width;
            int h = resolution.height;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(background);
            g.fillRect(0, 0, w, h);
            // The ball crosses the picture in about four seconds and bounces back.
            double phase = (lastFrameAt % 8000) / 4000.0;
            int x = (int) ((phase <= 1 ? phase : 2 - phase) * (w - h / 4));
            g.setColor(Color.YELLOW);
            g.fillOval(x, h / 2 - h / 8, h / 4, h / 4);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 12));
            g.drawString(name, h / 20, h / 10);
            g.drawString(LocalTime.now().format(CLOCK) + "  #" + frames, h / 20, h - h / 20);
            g.dispose();
            return image;
        }

        @Override
        public void open() {
            open = true;
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public void dispose() {
            open = false;
        }

        @Override
        public boolean isOpen() {
            return open;
        }
    }
}
