/*
 * Stand-in for a microphone, for machines without one (tests, CI). A javax.sound.sampled mixer
 * provider, registered through META-INF/services, whose mixer offers one capture line
 * (TargetDataLine). The line serves a generated sound, a short 440 Hz beep followed by silence,
 * repeated once per second, at the pace a real microphone would deliver it, in whatever 16-bit
 * signed PCM format it is opened with.
 */
package stubs.audio;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The provider hands out one shared mixer. That mixer builds a fresh GeneratedLine on every
 * getLine call. BaseLine, the parent of both the mixer and the line, keeps the open flag and the
 * listener list, and fires OPEN, CLOSE, START and STOP events.
 */
public class StandInMicrophoneProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Stand-in Microphone", "stubs", "Generated capture line", "1.0") { };
    private static final StandInMixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("Unknown mixer: " + info);
    }

    /** Any 16-bit signed little-endian PCM format, any rate and channel count. */
    private static final AudioFormat SUPPORTED = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
            AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, false);
    private static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, SUPPORTED);

    static class StandInMixer extends BaseLine implements Mixer {
        StandInMixer() {
            super(new Line.Info(Mixer.class));
        }

        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[]{LINE_INFO}; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? new Line.Info[]{LINE_INFO} : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.matches(LINE_INFO);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Line not supported: " + info);
            }
            return new GeneratedLine();
        }

        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("Not supported"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("Not supported"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    /** The capture line: bytes become available as wall-clock time passes while it runs. */
    static class GeneratedLine extends BaseLine implements TargetDataLine {
        private AudioFormat format;
        private byte[] sound;
        private int bufferSize;
        private long position;      // bytes handed out so far
        private long produced;      // bytes captured up to the last start/stop
        private long startedAt;     // nanoTime of the last start, or -1 while stopped

        GeneratedLine() {
            super(LINE_INFO);
        }

        @Override
        public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!format.matches(SUPPORTED) || format.getSampleRate() <= 0 || format.getChannels() <= 0) {
                throw new IllegalArgumentException("Format not supported: " + format);
            }
            this.format = format;
            int frameSize = format.getFrameSize();
            int rate = (int) format.getSampleRate();
            this.bufferSize = bufferSize > 0 ? bufferSize - bufferSize % frameSize : rate / 2 * frameSize;
            // One second: a quarter second of 440 Hz tone, then silence.
            sound = new byte[rate * frameSize];
            for (int i = 0; i < rate / 4; i++) {
                short v = (short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000);
                for (int c = 0; c < format.getChannels(); c++) {
                    int at = i * frameSize + c * 2;
                    sound[at] = (byte) v;
                    sound[at + 1] = (byte) (v >> 8);
                }
            }
            position = 0;
            produced = 0;
            startedAt = -1;
            setOpen(true);
        }

        @Override
        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        @Override
        public void open() throws LineUnavailableException {
            open(new AudioFormat(16000f, 16, 1, true, false));
        }

        private long captured() {
            if (startedAt < 0) {
                return produced;
            }
            long frames = (long) ((System.nanoTime() - startedAt) / 1e9 * format.getSampleRate());
            return produced + frames * format.getFrameSize();
        }

        /**
         * Blocks until len bytes have been captured, as a real line does; once stopped it
         * returns what was captured before the stop, then 0.
         */
        @Override
        public int read(byte[] b, int off, int len) {
            if (len % format.getFrameSize() != 0) {
                throw new IllegalArgumentException("Length is not a whole number of frames: " + len);
            }
            int n;
            synchronized (this) {
                while (isOpen() && startedAt >= 0 && captured() - position < len) {
                    try {
                        wait(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                if (!isOpen()) {
                    return 0;
                }
                // Unread bytes keep growing with no limit while the line runs, so this stub never
                // drops data on overrun, unlike a real capture line, which loses data once its
                // buffer fills. available() caps its figure at bufferSize, but a read here can
                // still return more than that.
                n = (int) Math.min(len, captured() - position);
                for (int i = 0; i < n; i++) {
                    b[off + i] = sound[(int) ((position + i) % sound.length)];
                }
                position += n;
            }
            return n;
        }

        @Override
        public synchronized void start() {
            if (startedAt < 0) {
                startedAt = System.nanoTime();
                notifyListeners(LineEvent.Type.START);
            }
        }

        @Override
        public synchronized void stop() {
            if (startedAt >= 0) {
                produced = captured();
                startedAt = -1;
                notifyAll();
                notifyListeners(LineEvent.Type.STOP);
            }
        }

        @Override
        public synchronized void close() {
            startedAt = -1;
            notifyAll();
            super.close();
        }

        @Override public void drain() { }
        @Override public synchronized void flush() { position = captured(); }
        @Override public synchronized boolean isRunning() { return startedAt >= 0; }
        @Override public boolean isActive() { return isRunning(); }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return bufferSize; }
        @Override public synchronized int available() { return (int) Math.min(bufferSize, captured() - position); }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        /**
         * Counts the frames handed out by read or skipped by flush, unlike the javax.sound.sampled
         * contract, where the frame position counts the frames the line has captured since it was
         * opened.
         */
        @Override public synchronized long getLongFramePosition() { return format == null ? 0 : position / format.getFrameSize(); }
        @Override public long getMicrosecondPosition() { return format == null ? 0 : (long) (getLongFramePosition() * 1e6 / format.getSampleRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    }

    /** What mixer and line share: open state, listeners, no controls. */
    abstract static class BaseLine implements Line {
        private final Line.Info info;
        private final List<LineListener> listeners = new ArrayList<>();
        private volatile boolean open;

        BaseLine(Line.Info info) {
            this.info = info;
        }

        void setOpen(boolean value) {
            if (open != value) {
                open = value;
                notifyListeners(value ? LineEvent.Type.OPEN : LineEvent.Type.CLOSE);
            }
        }

        void notifyListeners(LineEvent.Type type) {
            List<LineListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<>(listeners);
            }
            LineEvent event = new LineEvent(this, type, AudioSystem.NOT_SPECIFIED);
            for (LineListener l : copy) {
                l.update(event);
            }
        }

        @Override public Line.Info getLineInfo() { return info; }
        @Override public void open() throws LineUnavailableException { setOpen(true); }
        @Override public void close() { setOpen(false); }
        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        @Override public void addLineListener(LineListener listener) { synchronized (listeners) { listeners.add(listener); } }
        @Override public void removeLineListener(LineListener listener) { synchronized (listeners) { listeners.remove(listener); } }
    }
}
