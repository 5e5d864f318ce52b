package com.zoho.livechat.android.utils;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.View;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file (16-bit PCM, mono, 16 kHz, with its RIFF header) for a voice note.
 * While {@link #animate} is on, the recording view pulses with the loudness of the input.
 * Use: {@link #getInstance}, {@link #setOutputFile}, {@link #prepare}, {@link #start}, {@link #stop},
 * {@link #release}. Only one recorder holds the microphone: a new instance releases the one before.
 */
public class WavAudioRecorder {

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final short CHANNELS = 1;
    private static final short BITS_PER_SAMPLE = 16;
    private static final int HEADER_SIZE = 44;
    /**
     * 16000 samples × 1 channel × 16 bits / 8 = 32000 bytes a second.
     */
    private static final int BYTE_RATE = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;

    private static WavAudioRecorder instance;

    /** Whether the recording view pulses with the input's loudness. */
    public boolean animate = false;

    private final View animView;
    private final Activity activity;
    private String outputFile;
    private AudioRecord audioRecord;
    private RandomAccessFile output;
    private Thread recordingThread;
    private volatile boolean recording = false;
    private int payloadSize = 0;

    private WavAudioRecorder(View animView, Activity activity) {
        this.animView = animView;
        this.activity = activity;
    }

    /** A new recorder that pulses {@code animView}; the recorder handed out before is released. */
    public static synchronized WavAudioRecorder getInstance(View animView, Activity activity) {
        // The previous recorder is released first, which frees its microphone and closes its file.
        if (instance != null) {
            instance.release();
        }
        instance = new WavAudioRecorder(animView, activity);
        return instance;
    }

    public void setOutputFile(String path) {
        outputFile = path;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    /** Opens the microphone and the output file, and writes a header for an empty recording. */
    public void prepare() {
        try {
            // getMinBufferSize returns a negative code on error. The floor of SAMPLE_RATE / 5 =
            // 3200 bytes (0.1 s) keeps the size positive.
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT), SAMPLE_RATE / 5);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
            // An unusable microphone shows here as a state rather than an exception. audioRecord
            // stays null, so start does nothing.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                LiveChatUtil.log("WavAudioRecorder: the microphone could not be opened");
                audioRecord.release();
                audioRecord = null;
                return;
            }
            output = new RandomAccessFile(outputFile, "rw");
            // Truncates any earlier, longer recording, so none of its bytes remain after the new
            // data.
            output.setLength(0);
            payloadSize = 0;
            // The file is a valid empty WAV from the start, and the pointer ends at byte 44, where
            // samples follow.
            writeHeader();
        } catch (IOException | RuntimeException e) {
            LiveChatUtil.log(e);
            release();
        }
    }

    /** Starts recording into the file given to {@link #setOutputFile}; does nothing unless prepared. */
    public void start() {
        // Start does nothing when prepare failed or recording is already running.
        if (audioRecord == null || output == null || recording) {
            return;
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            LiveChatUtil.log(e);
            return;
        }
        recording = true;
        recordingThread = new Thread(this::record, "WavAudioRecorder");
        recordingThread.start();
    }

    private void record() {
        // 3200 bytes is 1600 samples, which is 0.1 s of audio.
        byte[] buffer = new byte[SAMPLE_RATE / 10 * 2];
        long startedAt = System.nanoTime();
        while (recording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            // A negative count is an AudioRecord error code.
            if (read < 0) {
                LiveChatUtil.log("WavAudioRecorder: the microphone could not be read (" + read + ")");
                break;
            }
            if (read == 0) {
                continue;
            }
            // The recording never gets ahead of the clock: a source that answers at once (not a microphone,
            // which answers at its sample rate) is read at the sample rate too.
            long aheadMillis = (payloadSize + read) * 1000L / BYTE_RATE - (System.nanoTime() - startedAt) / 1_000_000L;
            // For example, 3200 bytes hold 100 ms of audio. If only 20 ms have passed, the thread
            // sleeps 80 ms.
            if (aheadMillis > 0) {
                try {
                    Thread.sleep(aheadMillis);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the loop ends, but the buffer already
                    // read is still written.
                    Thread.currentThread().interrupt();
                    recording = false;
                }
            }
            try {
                output.write(buffer, 0, read);
                // An int holds about 18 hours at 32000 bytes a second.
                payloadSize += read;
            } catch (IOException e) {
                LiveChatUtil.log(e);
                recording = false;
                break;
            }
            if (animate) {
                pulse(peak(buffer, read));
            }
        }
    }

    /** The loudest sample of the first {@code length} bytes (16-bit little endian), from 0 to 1. */
    private static float peak(byte[] buffer, int length) {
        int max = 0;
        // An odd trailing byte is ignored.
        for (int i = 0; i + 1 < length; i += 2) {
            // Samples are little endian: the low byte is masked and the high byte carries the
            // sign. For example, 0x00 0x80 gives -32768, whose absolute value is 32768 as an int.
            int sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            max = Math.max(max, Math.abs(sample));
        }
        return Math.min(1f, max / 32768f);
    }

    private void pulse(float level) {
        if (animView == null || activity == null) {
            return;
        }
        // The scale runs from 1 for silence to 2 for the loudest input.
        final float scale = 1f + level;
        // Views animate only on the UI thread, and this runs on the recording thread.
        activity.runOnUiThread(() -> animView.animate().scaleX(scale).scaleY(scale).setDuration(100).start());
    }

    /** Stops recording and completes the WAV header with the recorded length. */
    public void stop() {
        // When not recording, stop does nothing, so release after stop does not rewrite the
        // header.
        if (!recording) {
            return;
        }
        recording = false;
        try {
            // Joining first means the last bytes are written and payloadSize is final before the
            // header is completed.
            recordingThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordingThread = null;
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            LiveChatUtil.log(e);
        }
        try {
            writeHeader();
        } catch (IOException e) {
            LiveChatUtil.log(e);
        }
    }

    /** Stops if needed, frees the microphone and closes the file. */
    public void release() {
        // Stopping first completes the header before the file is closed.
        stop();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                LiveChatUtil.log(e);
            }
            output = null;
        }
        // This uses the same lock as getInstance. It clears only this recorder, so releasing an
        // older recorder leaves a newer one in place.
        synchronized (WavAudioRecorder.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** Writes the 44-byte RIFF/WAVE header for {@link #payloadSize} bytes of samples at the start of the file. */
    private void writeHeader() throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        // The RIFF size is the file length minus 8. For example, 32000 bytes of samples give
        // 32036.
        putInt(header, 4, 36 + payloadSize);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        // The fmt chunk is 16 bytes for PCM, and format 1 is PCM.
        putInt(header, 16, 16);
        putShort(header, 20, (short) 1);
        putShort(header, 22, CHANNELS);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, BYTE_RATE);
        // The block align is 1 channel × 2 bytes, so 2 bytes per frame.
        putShort(header, 32, (short) (CHANNELS * BITS_PER_SAMPLE / 8));
        putShort(header, 34, BITS_PER_SAMPLE);
        putAscii(header, 36, "data");
        putInt(header, 40, payloadSize);
        long position = output.getFilePointer();
        output.seek(0);
        output.write(header);
        // Returns to the write position. After the first header that position is 0, so samples
        // start at byte 44.
        output.seek(Math.max(position, HEADER_SIZE));
    }

    private static void putAscii(byte[] target, int offset, String value) {
        for (int i = 0; i < value.length(); i++) {
            target[offset + i] = (byte) value.charAt(i);
        }
    }

    private static void putInt(byte[] target, int offset, int value) {
        // WAV fields are little endian.
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
        target[offset + 2] = (byte) (value >> 16);
        target[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] target, int offset, short value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
    }
}
