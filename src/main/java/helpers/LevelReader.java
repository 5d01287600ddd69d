package helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Owns the microphone (16-bit mono PCM). While it is open, a reader thread keeps the input level,
 * the level of the low, mid and high bands and the strongest frequency, which the light show
 * draws, and fills the search capture that prepare arms; SearchManager searches that capture.
 */
public class LevelReader {

    public static final int SAMPLE_RATE = 16000;
    /** Length of a search capture; SearchModeView's sweep draws the part recorded so far. */
    public static final int CAPTURE_MS = 12000;
    /** Samples in one analysed frame: 64 ms. */
    private static final int FRAME = 1024;
    /** A band whose level stays under this is silent. */
    static final int NOISE_FLOOR = 30;
    private static final int LOW_BAND_TOP_HZ = 250;
    private static final int MID_BAND_TOP_HZ = 2000;

    static LevelReader instance;

    /** True from prepare until the search of its capture answers or is aborted. */
    public volatile boolean searching;

    /** Peak of the last frame, 0 to 1. */
    public volatile double level;
    /** RMS amplitude of each band in the last frame, in sample units; 0 when silent. */
    public volatile int lowLevel;
    public volatile int midLevel;
    public volatile int highLevel;
    /** The strongest frequency of the last frame, in Hz. */
    public volatile int frequency;

    /** The application context of the last open or prepare; SearchManager works in it. */
    volatile Context context;
    /** The armed search capture, null when none is armed; captured counts its samples so far. */
    volatile short[] capture;
    volatile int captured;
    /** Why the armed capture cannot be searched: 0 when it can, else SearchManager's code. */
    volatile int failure;
    /** The saved .wav the armed capture was read from, null when it comes from the microphone. */
    volatile String file;

    private AudioRecord record;
    private Thread reader;
    /** The light show has the microphone open. */
    private boolean showOpen;
    /** pauseRecognition closed the light show's microphone. */
    private boolean reopen;

    public static synchronized LevelReader from(Context context) {
        if (instance == null) {
            instance = new LevelReader();
        }
        return instance;
    }

    /** The light show's microphone: opens it when the app may record and it is not open yet. */
    public synchronized void open(Context context) {
        showOpen = true;
        startMicrophone(context);
    }

    /**
     * Arms a search capture of CAPTURE_MS from the microphone, opening it when the app may
     * record; SearchManager.search then searches it.
     */
    public synchronized void prepare(Context context) {
        capture = null;
        captured = 0;
        file = null;
        failure = 0;
        int refused = startMicrophone(context);
        if (refused != 0) {
            failure = refused;
        }
        capture = new short[SAMPLE_RATE / 1000 * CAPTURE_MS];
        searching = true;
    }

    /**
     * Arms a search capture read from a saved .wav (44-byte header, 16-bit mono) instead of the
     * microphone; SearchManager.search then searches it.
     */
    public synchronized void prepare(Context context, String path) {
        this.context = context.getApplicationContext();
        file = path;
        failure = 0;
        try {
            capture = samples(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            failure = SearchManager.RECORDING_FAILED;
            capture = new short[0];
        }
        captured = capture.length;
        searching = true;
    }

    /** Milliseconds of the armed capture recorded so far. */
    public int capturedMs() {
        return captured * 1000 / SAMPLE_RATE;
    }

    /** Aborts the capture that is armed or running and its search, and closes the microphone. */
    public synchronized void pauseRecognition() {
        boolean show = showOpen;
        close();
        reopen = show;
    }

    /** Opens the microphone again when pauseRecognition closed it under the light show. */
    public synchronized void resumeRecognition() {
        if (reopen) {
            open(context);
        }
        reopen = false;
    }

    /**
     * Opens the microphone unless it is open and read, opening it anew when its reader stopped on a
     * read error; 0, or SearchManager.NO_MICROPHONE without the permission.
     */
    private int startMicrophone(Context context) {
        this.context = context.getApplicationContext();
        if (record != null && reader.isAlive()) {
            return 0;
        }
        if (record != null) {
            record.release();
            record = null;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return SearchManager.NO_MICROPHONE;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, FRAME * 4));
        record.startRecording();
        AudioRecord source = record;
        reader = new Thread(() -> read(source), "LevelReader");
        reader.start();
        return 0;
    }

    /** Closes the microphone, aborting the capture that is armed or running and its search. */
    public synchronized void close() {
        showOpen = false;
        capture = null;
        searching = false;
        if (record == null) {
            return;
        }
        reader.interrupt();
        record.stop();
        try {
            reader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        record.release();
        record = null;
        level = 0;
        lowLevel = 0;
        midLevel = 0;
        highLevel = 0;
        frequency = 0;
    }

    private void read(AudioRecord source) {
        short[] frame = new short[FRAME];
        while (!Thread.currentThread().isInterrupted()) {
            int count = source.read(frame, 0, FRAME);
            if (count < 0) {
                failure = SearchManager.RECORDING_FAILED;
                return;
            }
            analyse(frame, count);
            keep(frame, count);
        }
    }

    /** Adds a frame to the armed capture until it is full. */
    private void keep(short[] frame, int count) {
        short[] into = capture;
        int at = captured;
        if (into != null && at < into.length) {
            int n = Math.min(count, into.length - at);
            System.arraycopy(frame, 0, into, at, n);
            captured = at + n;
        }
    }

    /** The samples as a WAV file: a standard 44-byte header, then 16-bit mono PCM at SAMPLE_RATE. */
    public static byte[] wav(short[] pcm) {
        ByteBuffer out = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length * 2);
        out.asShortBuffer().put(pcm);
        return out.array();
    }

    /** The samples of a WAV with the standard 44-byte header (16-bit mono). */
    public static short[] samples(byte[] wav) {
        short[] pcm = new short[(wav.length - 44) / 2];
        ByteBuffer.wrap(wav, 44, pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        return pcm;
    }

    private void analyse(short[] frame, int count) {
        double[] re = new double[FRAME];
        double[] im = new double[FRAME];
        int peak = 0;
        for (int i = 0; i < count; i++) {
            re[i] = frame[i];
            peak = Math.max(peak, Math.abs(frame[i]));
        }
        fft(re, im);
        double low = 0;
        double mid = 0;
        double high = 0;
        double strongest = 0;
        int strongestBin = 0;
        for (int k = 1; k < FRAME / 2; k++) {
            double power = re[k] * re[k] + im[k] * im[k];
            int hz = k * SAMPLE_RATE / FRAME;
            if (hz < LOW_BAND_TOP_HZ) {
                low += power;
            } else if (hz < MID_BAND_TOP_HZ) {
                mid += power;
            } else {
                high += power;
            }
            if (power > strongest) {
                strongest = power;
                strongestBin = k;
            }
        }
        level = peak / 32768.0;
        lowLevel = bandLevel(low);
        midLevel = bandLevel(mid);
        highLevel = bandLevel(high);
        frequency = strongestBin * SAMPLE_RATE / FRAME;
    }

    /** The RMS amplitude that a band's share of the spectrum stands for (Parseval). */
    private static int bandLevel(double power) {
        int rms = (int) (Math.sqrt(2 * power) / FRAME);
        return rms < NOISE_FLOOR ? 0 : rms;
    }

    /** In-place radix-2 FFT; the length is a power of two. */
    public static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double step = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(step * k);
                    double wi = Math.sin(step * k);
                    int a = i + k;
                    int b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
