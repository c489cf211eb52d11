/*
 * Captures microphone audio as 16-bit mono PCM at 44100 Hz and feeds it to a VideoEncoderThread.
 * The work is split over two threads: RecordingThread calls startRecording, and AudioReadThread
 * reads chunks and hands them on. Callers use prepare, then start with the callback, then stop.
 * The package-private fields recorder, bufferSize, config, recording, startTime and callback are
 * read and written directly by those threads. Uncaught exceptions in the read thread are turned
 * into callback.notifyError.
 */
package com.le.video.camcorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public final class AudioRecorder implements Thread.UncaughtExceptionHandler {
    private static boolean initialized = false;
    private static AudioRecorder instance;
    private static short[] encodings = {AudioFormat.ENCODING_PCM_16BIT};
    VideoEncoderThread callback;
    AudioConfig config;
    int bufferSize;
    AudioRecord recorder;
    boolean recording = false;
    long startTime;
    private int[] sampleRates = {8000, 11025, 22050, 44100};
    private int sampleRate;
    private RecordingThread recordThread;
    private AudioReadThread readThread;
    private static short[] channelMasks = {AudioFormat.CHANNEL_IN_MONO};

    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }

        return instance;
    }

    /**
     * Tries each encoding and channel-mask pair in order and returns the first AudioRecord that
     * reaches STATE_INITIALIZED, filling a fresh config from it. Each list has one entry, so one
     * pair is tried. If every pair fails or throws, it returns null.
     */
    private AudioRecord createAudioRecord() {
        this.sampleRate = 44100;
        this.config = new AudioConfig();
        short[] encodingList = encodings;
        int encodingCount = encodingList.length;

        for (int encodingIndex = 0; encodingIndex < encodingCount; ++encodingIndex) {
            short enc = encodingList[encodingIndex];
            short[] maskList = channelMasks;
            int maskCount = maskList.length;

            for (int maskIndex = 0; maskIndex < maskCount; ++maskIndex) {
                short channelMask = maskList[maskIndex];

                try {
                    // The minimum buffer size becomes both the AudioRecord buffer and the size of
                    // each chunk the read thread reads.
                    this.bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, channelMask, enc);
                    if (this.bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, this.sampleRate, channelMask, enc, this.bufferSize);
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            // Frees a recorder that failed to initialize before the next pair is
                            // tried.
                            recorder.release();
                        } else {
                            this.config.sampleRate = this.sampleRate;
                            this.config.audioFormat = enc;
                            this.config.channelConfig = channelMask;
                            this.config.bufferSize = this.bufferSize;
                            return recorder;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        return null;
    }

    public final AudioConfig getConfig() {
        return this.config;
    }

    /**
     * Always returns true. When no recorder could be built, config still gets usable values, so
     * bytesToDuration and the read thread's silent chunks keep working.
     */
    public final boolean prepare() {
        this.recorder = this.createAudioRecord();
        if (this.recorder == null) {
            // no usable recorder: fall back to fixed defaults
            this.config.sampleRate = 44100;
            this.config.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            this.config.channelConfig = AudioFormat.CHANNEL_IN_MONO;
            // At 16-bit mono 44100 Hz, 4096 bytes gives 46439 µs of silence per chunk.
            this.bufferSize = 4096;
            this.config.bufferSize = this.bufferSize;
        }

        return true;
    }

    public final int start(VideoEncoderThread callback) {
        this.callback = callback;
        this.recordThread = new RecordingThread(this);
        this.recordThread.start();
        this.readThread = new AudioReadThread(this);
        this.readThread.setUncaughtExceptionHandler(this);
        // Set before the read thread starts, or its loop can see false and end at once.
        this.recording = true;
        this.readThread.start();
        return 0;
    }

    /**
     * Clears the flag first, then joins the read thread. No read can then overlap the stop and
     * release calls below.
     */
    public final int stop() {
        this.recording = false;
        if (this.readThread != null && this.readThread.isAlive()) {
            try {
                this.readThread.join();
            } catch (Exception e) {
                ;
            }
        }

        if (this.recorder != null) {
            this.recorder.stop();
            this.recorder.release();
        }

        return 0;
    }

    /**
     * Microseconds are bytes times 1,000,000 divided by the sample rate, halved for stereo and
     * halved again for 16-bit samples. For example, 8820 bytes of 16-bit mono at 44100 Hz gives
     * 200000, then 100000 µs. The long cast keeps the product from overflowing an int.
     */
    public static long bytesToDuration(int length, AudioConfig config) {
        long duration = (long) length * 1000000L / (long) config.sampleRate;
        if (config.channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
            duration /= 2L;
        }

        if (config.audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
            duration /= 2L;
        }

        return duration;
    }

    /**
     * Installed only on the read thread in start.
     */
    public final void uncaughtException(Thread thread, Throwable ex) {
        this.callback.notifyError();
    }
}
