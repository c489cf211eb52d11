/*
 * Sets up H.264 video and optional AAC audio encoding for one recording, and tears it down. Video
 * goes either to a native encoder handle or to a MediaCodec fed through an input Surface, and a
 * MediaMuxer is made only for file output. The constructor starts a VideoDrainThread and, when
 * audio is set, an OutputDrainThread. The OutputDrainThread reads and writes the audio codec,
 * buffer infos, track index and muxer flags stored here. stop raises the shared static stop flag
 * first, waits briefly for the threads, then stops and releases the codecs, the native encoder and
 * the muxer.
 */
package com.le.video.camcorder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import com.android.share.opengles.ffmpeg.H264MediaRecoder;
import com.le.share.streaming.StreamListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.cocos2dx.lib.encoder.EncoderUtils;

public final class MediaEncoder
{
    boolean hasAudio;
    private ByteBuffer inputBuffer;
    private int inputBufferIndex;
    MediaMuxer muxer;
    MediaCodec videoCodec;
    MediaCodec audioCodec;
    ByteBuffer[] audioOutputBuffers;
    MediaCodec.BufferInfo videoBufferInfo;
    MediaCodec.BufferInfo audioBufferInfo;
    int videoTrackIndex;
    int audioTrackIndex;
    boolean muxerStarted;
    /**
     * OutputDrainThread waits in 10 ms sleeps until this is true before it starts the muxer.
     */
    boolean muxerReady;
    boolean audioTrackAdded;
    /**
     * Static, so it is shared by every instance and every drain thread: the constructor clears it
     * and stop sets it. OutputDrainThread exits on its next idle poll once it is set.
     */
    static boolean stopRequested;
    long presentationTimeUs;
    long lastTimestamp;
    /**
     * Framing buffer reused by the audio drain for stream output; it is grown on demand and never
     * shrunk.
     */
    byte[] annexBBuffer;
    byte[] spareBuffer;
    private ByteBuffer[] audioInputBuffers;
    File outputFile;
    FileOutputStream outputStream;
    FileOutputStream secondaryStream;
    private Surface inputSurface;
    /**
     * Static: only the threads of the most recently built encoder are kept, and stop joins those.
     */
    private static VideoDrainThread feederThread;
    private static OutputDrainThread drainThread;
    StreamListener listener;
    private int h264Handle;
    private boolean nativeEncoderAvailable;
    boolean isVivoDevice;
    VideoEncoderThread owner;
    
    public MediaEncoder(final int width, final int height, final int bitRate, final AudioConfig audioConfig, final File outputFile, final FileOutputStream outputStream, final FileOutputStream secondaryStream, final VideoEncoderThread owner) {
        this.hasAudio = false;
        this.isVivoDevice = false;
        this.owner = null;
        this.h264Handle = 0;
        this.nativeEncoderAvailable = false;
        try {
            // With no output at all, the IOException goes through the catch below and leaves as an
            // unchecked exception.
            if (outputFile == null && outputStream == null && secondaryStream == null) {
                throw new IOException("Output file or stream must be set!");
            }
            this.videoBufferInfo = new MediaCodec.BufferInfo();
            this.audioBufferInfo = new MediaCodec.BufferInfo();
            this.outputFile = outputFile;
            this.outputStream = outputStream;
            this.secondaryStream = secondaryStream;
            this.listener = null;
            this.nativeEncoderAvailable = EncoderUtils.getUseNativeConverter();
            this.h264Handle = 0;
            final MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
            // createInputSurface needs COLOR_FormatSurface.
            videoFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger("bitrate", bitRate);
            // 20 frames per second, with a key frame every second.
            videoFormat.setInteger("frame-rate", 20);
            videoFormat.setInteger("i-frame-interval", 1);
            // The native encoder is chosen only when there is a primary stream and the native
            // converter is enabled. In that case videoCodec and inputSurface stay null, so
            // getInputSurface returns null. A file, or only a secondary stream, uses MediaCodec.
            if (this.outputStream != null && this.nativeEncoderAvailable) {
                this.h264Handle = H264MediaRecoder.h264_encoder_init(width, height);
            }
            else {
                this.videoCodec = MediaCodec.createEncoderByType("video/avc");
                this.videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                this.inputSurface = this.videoCodec.createInputSurface();
                // The Surface must be created after configure and before start, as MediaCodec
                // requires.
                this.videoCodec.start();
            }
            if (audioConfig != null) {
                // Any channel config other than stereo is encoded as mono.
                final int channelCount = (audioConfig.channelConfig == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1;
                final MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", audioConfig.sampleRate, channelCount);
                audioFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger("bitrate", 128000);
                audioFormat.setInteger("max-input-size", audioConfig.maxInputSize);
                this.audioCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                this.audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                this.audioCodec.start();
                // These arrays are fetched once; OutputDrainThread refreshes the output array on
                // INFO_OUTPUT_BUFFERS_CHANGED.
                this.audioInputBuffers = this.audioCodec.getInputBuffers();
                this.audioOutputBuffers = this.audioCodec.getOutputBuffers();
                this.hasAudio = true;
            }
            if (outputFile != null) {
                // A muxer exists only for file output.
                this.muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            // -1 until addTrack returns a real index.
            this.audioTrackIndex = -1;
            this.videoTrackIndex = -1;
            this.muxerReady = false;
            this.muxerStarted = false;
            this.audioTrackAdded = false;
            MediaEncoder.stopRequested = false;
            this.lastTimestamp = -1L;
            // OutputDrainThread dequeues from audioCodec as soon as it runs, so the threads are
            // started after the codecs exist.
            final VideoDrainThread feederThread = new VideoDrainThread(this);
            MediaEncoder.feederThread = feederThread;
            feederThread.start();
            if (this.hasAudio) {
                (MediaEncoder.drainThread = new OutputDrainThread(this)).start();
            }
            final String model = Build.MODEL;
            this.isVivoDevice = (model.equalsIgnoreCase("vivo X5L") || model.equalsIgnoreCase("vivo Y23L"));
            this.owner = owner;
        }
        catch (final IOException ex) {
            // Codecs already started, and the video input surface, go before the error leaves.
            if (this.videoCodec != null) {
                this.inputSurface.release();
                this.videoCodec.release();
            }
            if (this.audioCodec != null) {
                this.audioCodec.release();
            }
            throw MediaEncoder.rethrow(ex);
        }
    }
    
    public final Surface getInputSurface() {
        return this.inputSurface;
    }
    
    public final int getH264Handle() {
        return this.h264Handle;
    }
    
    /**
     * The flag is set before joining so the drain threads can leave their loops. Each join waits
     * at most one second, after which the codecs are stopped even if a thread is still running.
     */
    public final void stop() {
        MediaEncoder.stopRequested = true;
        try {
            if (MediaEncoder.feederThread != null) {
                MediaEncoder.feederThread.join(1000L);
            }
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        try {
            if (MediaEncoder.drainThread != null) {
                MediaEncoder.drainThread.join(1000L);
            }
        }
        catch (Exception ex2) {}
        if (this.videoCodec != null) {
            this.videoCodec.stop();
            this.videoCodec.release();
            this.videoCodec = null;
        }
        if (this.audioCodec != null) {
            this.audioCodec.stop();
            this.audioCodec.release();
            this.audioCodec = null;
        }
        if (this.h264Handle != 0) {
            H264MediaRecoder.h264_encoder_stop(this.h264Handle);
        }
        if (this.muxer != null) {
            // MediaMuxer.stop throws if the muxer never started. The error is ignored, and the
            // muxer is still released.
            try {
                this.muxer.stop();
            }
            catch (Exception ex3) {}
            this.muxer.release();
            this.muxer = null;
        }
    }
    
    public final void setPresentationTimeUs(final long presentationTimeUs) {
        this.presentationTimeUs = presentationTimeUs;
    }
    
    /**
     * Waits up to 10 ms for an input buffer; if none is free, the data is dropped. Needs audio to
     * be configured, and length must fit in the buffer.
     */
    public final void queueAudioData(final byte[] data, final int length, final long ptsUs) {
        // Indexes audioInputBuffers, the array fetched once in the constructor. position(0) resets
        // whatever position a reused buffer kept from its last fill.
        this.inputBufferIndex = this.audioCodec.dequeueInputBuffer(10000L);
        if (this.inputBufferIndex >= 0) {
            (this.inputBuffer = this.audioInputBuffers[this.inputBufferIndex]).position(0);
            this.inputBuffer.put(data, 0, length);
            this.audioCodec.queueInputBuffer(this.inputBufferIndex, 0, length, ptsUs, 0);
        }
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no throws clause is needed. The
        // declared return type lets callers write throw rethrow(ex), so the compiler sees that
        // path end.
        throw (T) thrown;
    }
}
