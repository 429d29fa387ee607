/*
 * A generated tone is served through the javax.sound provider, mixer and line interfaces, so
 * capture code can run without a sound card. Most calls keep the javax.sound contract. The notes
 * below mark where these classes do less or other than it.
 */
package standins;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a microphone, for runs of the studio on a machine without a sound card: a
 * javax.sound MixerProvider whose one mixer gives a TargetDataLine delivering a generated 440 Hz
 * tone, paced in real time like a capture device (16-bit signed PCM, any rate, mono or stereo).
 * Registered through META-INF/services; StudioLauncher makes it the default capture line with
 * the system property javax.sound.sampled.TargetDataLine=standins.MicrophoneStandIn.
 */
public class MicrophoneStandIn extends MixerProvider {

    static final Mixer.Info MIXER_INFO = new Mixer.Info("Microphone stand-in", "Nanopix stand-ins",
            "Generated 440 Hz tone", "1.0") { };

    private static final AudioFormat[] FORMATS = {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, true),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 2, 4, AudioSystem.NOT_SPECIFIED, true),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 2, 4, AudioSystem.NOT_SPECIFIED, false)
    };
    static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private static final ToneMixer MIXER = new ToneMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{MIXER_INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER_INFO))
            return MIXER;
        throw new IllegalArgumentException("Mixer not provided: " + info);
    }

    static class ToneMixer implements Mixer {
        @Override public Info getMixerInfo() { return MIXER_INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[]{LINE_INFO}; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? new Line.Info[]{LINE_INFO} : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info != null && info.matches(LINE_INFO);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info))
                throw new IllegalArgumentException("Line not supported: " + info);
            return new ToneLine();
        }

        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        /**
         * This is empty even while lines obtained from getLine are open, whereas a javax.sound
         * Mixer lists the target lines currently open on it.
         */
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("Synchronization not supported"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("Synchronization not supported"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { }
        @Override public void close() { }
        /**
         * This is always true, even before open and after close, which do nothing; a javax.sound
         * Line reports whether it is actually open.
         */
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    /**
     * Frames "arrive" at the format's rate while the line runs; read blocks until the requested
     * frames have arrived, and after stop hands out only what arrived before it (then 0, which
     * ends an AudioInputStream).
     */
    static class ToneLine implements TargetDataLine {
        private static final double TONE_HZ = 440.0;
        private AudioFormat format;
        private int bufferSize;
        private volatile boolean open;
        private volatile boolean running;
        private long startNanos;
        private long framesBeforeStart;
        private long framesRead;

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!LINE_INFO.isFormatSupported(format) || format.getSampleRate() <= 0)
                throw new IllegalArgumentException("Format not supported: " + format);
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize - bufferSize % format.getFrameSize()
                    : (int) format.getSampleRate() / 2 * format.getFrameSize();
            framesRead = 0;
            framesBeforeStart = 0;
            open = true;
        }

        @Override
        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        @Override
        public void open() throws LineUnavailableException {
            open(new AudioFormat(44100, 16, 1, true, true));
        }

        @Override
        public synchronized void start() {
            if (open && !running) {
                startNanos = System.nanoTime();
                running = true;
            }
        }

        @Override
        public synchronized void stop() {
            if (running) {
                framesBeforeStart = arrivedFrames();
                running = false;
                notifyAll();
            }
        }

        @Override
        public synchronized void close() {
            stop();
            open = false;
            notifyAll();
        }

        private long arrivedFrames() {
            if (!running)
                return framesBeforeStart;
            return framesBeforeStart + (long) ((System.nanoTime() - startNanos) / 1e9 * format.getSampleRate());
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) {
            int frameSize = format.getFrameSize();
            if (len % frameSize != 0)
                throw new IllegalArgumentException("Non-integral number of frames: " + len);
            long wanted = len / frameSize;
            while (running && arrivedFrames() - framesRead < wanted) {
                long missing = wanted - (arrivedFrames() - framesRead);
                try {
                    wait(Math.max(1, (long) (missing * 1000 / format.getSampleRate())));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            int frames = (int) Math.min(wanted, Math.max(0, arrivedFrames() - framesRead));
            boolean bigEndian = format.isBigEndian();
            int channels = format.getChannels();
            int pos = off;
            for (int i = 0; i < frames; i++) {
                double t = (framesRead + i) / format.getSampleRate();
                short sample = (short) (Math.sin(2 * Math.PI * TONE_HZ * t) * 0.3 * Short.MAX_VALUE);
                for (int c = 0; c < channels; c++) {
                    b[pos++] = (byte) (bigEndian ? sample >> 8 : sample);
                    b[pos++] = (byte) (bigEndian ? sample : sample >> 8);
                }
            }
            framesRead += frames;
            return frames * frameSize;
        }

        @Override public void drain() { }
        @Override public synchronized void flush() { framesRead = arrivedFrames(); }
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return bufferSize; }

        @Override
        public synchronized int available() {
            if (!open)
                return 0;
            return (int) Math.min(bufferSize, (arrivedFrames() - framesRead) * format.getFrameSize());
        }

        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        /**
         * This counts the frames handed out by read, and flush moves it forward too, whereas the
         * javax.sound frame position counts the frames captured since the line was opened, whether
         * read or not.
         */
        @Override public synchronized long getLongFramePosition() { return framesRead; }
        @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getSampleRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return LINE_INFO; }
        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        /**
         * Here and on the mixer, listeners are ignored and no OPEN, START, STOP or CLOSE events
         * are ever sent, whereas javax.sound lines notify their registered listeners of these
         * changes.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }
}
