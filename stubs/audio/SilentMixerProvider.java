/*
 * Stand-in for a sound device, for machines that have none: a Java Sound mixer whose Clip
 * lines take any sampled audio and play silence for the clip's length. AudioSystem finds it
 * through META-INF/services/javax.sound.sampled.spi.MixerProvider when its jar
 * (target/silent-audio.jar) is on the class path. It is never part of the game's JAR.
 * Written from what MicroEmulator's SampledAudioPlayer calls: AudioSystem.getLine for a Clip,
 * Clip.open(AudioInputStream), start, stop, flush, close, loop, addLineListener,
 * setMicrosecondPosition and getMicrosecondPosition. start runs the clip for its length and
 * then sends the STOP event to the listeners, from the clip's own thread, as a device does;
 * the rest is the simplest that lets that run.
 */
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs/audio", "Stand-in sound device: plays silence", "1.0") {
    };
    static final Line.Info CLIP = new DataLine.Info(Clip.class, null);
    static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException(info.toString());
        }
        return MIXER;
    }

    /** What the mixer and its clips share: they have no controls. */
    abstract static class SilentLine {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException(control.toString());
        }
    }

    /** A mixer of any number of silent clips, and no other line. */
    static final class SilentMixer extends SilentLine implements Mixer {
        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == Clip.class;
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException(info.toString());
            }
            return new SilentClip();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {CLIP};
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** A clip that keeps only its format and length, and plays silence for that long. */
    static final class SilentClip extends SilentLine implements Clip, Runnable {
        private final Vector listeners = new Vector();
        private AudioFormat format;
        private long frames;
        private long length;      // microseconds
        private long position;    // microseconds, while stopped
        private long startedAt;   // microseconds on the clock at which position 0 played, while running
        private boolean running;
        private int runs;

        private static long now() {
            return System.nanoTime() / 1000;
        }

        public void open(AudioInputStream stream) throws IOException {
            byte[] buffer = new byte[4096];
            long bytes = 0;
            for (int n; (n = stream.read(buffer)) > 0;) {
                bytes += n;
            }
            open(stream.getFormat(), null, 0, (int) bytes);
        }

        public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
            this.format = format;
            this.frames = bufferSize / Math.max(1, format.getFrameSize());
            this.length = (long) (this.frames * 1000000L / format.getFrameRate());
            this.position = 0;
        }

        public synchronized void start() {
            if (this.running) {
                return;
            }
            this.running = true;
            this.startedAt = now() - this.position;
            ++this.runs;
            new Thread(this, "silent clip").start();
        }

        /** Plays silence until the clip's end or stop(), then sends STOP. */
        public void run() {
            synchronized (this) {
                int run = this.runs;
                for (long left; this.runs == run && this.running && (left = this.length - getMicrosecondPosition()) > 0;) {
                    try {
                        wait(left / 1000 + 1);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (this.runs == run && this.running) {
                    this.position = this.length;
                    this.running = false;
                }
            }
            LineEvent stop = new LineEvent(this, LineEvent.Type.STOP, getLongFramePosition());
            Object[] each = this.listeners.toArray();
            for (int i = 0; i < each.length; ++i) {
                ((LineListener) each[i]).update(stop);
            }
        }

        public synchronized void stop() {
            if (this.running) {
                this.position = getMicrosecondPosition();
                this.running = false;
                notifyAll();
            }
        }

        public void loop(int count) {
            start();
        }

        public void flush() {
        }

        // MicroEmulator's player closes its clip at every STOP and starts the same clip at the next play
        public void close() {
            stop();
        }

        public void addLineListener(LineListener listener) {
            if (!this.listeners.contains(listener)) {
                this.listeners.addElement(listener);
            }
        }

        public void removeLineListener(LineListener listener) {
            this.listeners.removeElement(listener);
        }

        public synchronized long getMicrosecondPosition() {
            return this.running ? Math.min(this.length, now() - this.startedAt) : this.position;
        }

        public synchronized void setMicrosecondPosition(long microseconds) {
            this.position = Math.max(0, Math.min(this.length, microseconds));
            this.startedAt = now() - this.position;
            notifyAll();
        }

        public long getLongFramePosition() {
            return this.length == 0 ? 0 : getMicrosecondPosition() * this.frames / this.length;
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public void setFramePosition(int frame) {
            setMicrosecondPosition(this.frames == 0 ? 0 : frame * this.length / this.frames);
        }

        public int getFrameLength() {
            return (int) this.frames;
        }

        public long getMicrosecondLength() {
            return this.length;
        }

        public void setLoopPoints(int start, int end) {
        }

        public void drain() {
        }

        public synchronized boolean isRunning() {
            return this.running;
        }

        public boolean isActive() {
            return isRunning();
        }

        public AudioFormat getFormat() {
            return this.format;
        }

        public int getBufferSize() {
            return (int) (this.frames * (this.format == null ? 0 : this.format.getFrameSize()));
        }

        public int available() {
            return 0;
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return CLIP;
        }

        public void open() {
        }

        public boolean isOpen() {
            return this.format != null;
        }
    }
}
