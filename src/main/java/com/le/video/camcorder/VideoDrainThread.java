/*
 * Works beside the encoder through its shared fields: the codec, the buffer info, the muxer, the
 * track and start flags, the timestamps and the spare buffer. With a muxer, it adds the video
 * track on a format change, waits for the audio track, and writes frames once the muxer has
 * started. Without a muxer, it frames each buffer for outputStream. The static stopRequested flag
 * ends it once the codec has no more output.
 */
package com.le.video.camcorder;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Drains encoded H.264 from the video codec into the muxer or the output stream until a stop is
 * requested. Nothing to drain on the native encoder path, which has no codec.
 */
public final class VideoDrainThread extends Thread
{
    private MediaEncoder encoder;
    
    public VideoDrainThread(final MediaEncoder encoder) {
        super();
        this.encoder = encoder;
    }
    
    @Override
    public final void run() {
        if (this.encoder.videoCodec == null) {
            return;
        }
        // Fetched again whenever the codec reports that its buffer array changed.
        ByteBuffer[] outputBuffers = this.encoder.videoCodec.getOutputBuffers();
        while (true) {
            // Waits up to 10 ms, so a stop request is noticed within about that long once the
            // codec is idle.
            final int index = this.encoder.videoCodec.dequeueOutputBuffer(this.encoder.videoBufferInfo, 10000L);
            // INFO_TRY_AGAIN_LATER: the loop exits only when a stop is requested and no output is
            // pending.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (MediaEncoder.stopRequested) {
                    break;
                }
                continue;
            }
            // INFO_OUTPUT_BUFFERS_CHANGED
            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = this.encoder.videoCodec.getOutputBuffers();
                continue;
            }
            // INFO_OUTPUT_FORMAT_CHANGED: adds the video track, waits for the audio track, then
            // lets both threads write and starts the muxer.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (this.encoder.muxer != null) {
                    // Every muxer call in this class holds the muxer's own lock.
                    synchronized (this.encoder.muxer) {
                        this.encoder.videoTrackIndex = this.encoder.muxer.addTrack(this.encoder.videoCodec.getOutputFormat());
                    }
                    // Polls every 10 ms. Without audio it does not wait, and a stop request also
                    // ends the wait; an interrupt only prints and the loop goes on.
                    while (this.encoder.hasAudio && !this.encoder.audioTrackAdded && !MediaEncoder.stopRequested) {
                        try {
                            Thread.sleep(10L);
                        }
                        catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    synchronized (this.encoder.muxer) {
                        this.encoder.muxerReady = true;
                        // Checked under the lock, so start() runs at most once even if the flag is
                        // set elsewhere.
                        if (!this.encoder.muxerStarted) {
                            this.encoder.muxer.start();
                            this.encoder.muxerStarted = true;
                        }
                    }
                }
                // Format and buffers-changed codes hold no buffer, so nothing is released for
                // them.
                continue;
            }
            if (index < 0) {
                continue;
            }
            final ByteBuffer byteBuffer = outputBuffers[index];
            final MediaCodec.BufferInfo info = this.encoder.videoBufferInfo;
            // Empty buffers are not written, but they are still released below.
            if (info.size != 0) {
                byteBuffer.position(info.offset);
                // The limit makes only this buffer's bytes get written or copied.
                byteBuffer.limit(info.offset + info.size);
                if (this.encoder.muxer != null) {
                    // Codec config (flag 2) is carried by the track format. Video is stamped with
                    // the audio clock set by setPresentationTimeUs, kept increasing.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && this.encoder.muxerStarted) {
                        // With an audio clock of 40000 us and a last stamp of 40000, the stamp
                        // becomes 40001. A clock behind the last stamp still yields last + 1.
                        info.presentationTimeUs = Math.max(this.encoder.presentationTimeUs, this.encoder.lastTimestamp + 1L);
                        this.encoder.lastTimestamp = info.presentationTimeUs;
                        synchronized (this.encoder.muxer) {
                            this.encoder.muxer.writeSampleData(this.encoder.videoTrackIndex, byteBuffer, info);
                        }
                    }
                }
                else if (this.encoder.outputStream != null) {
                    // Start code, 4 bytes of pts in ms, the big-endian size, then the buffer as the
                    // codec gave it: a start code and the NAL, or for codec config SPS, start code,
                    // PPS.
                    final int length = info.size + 12;
                    // Reused across frames and grown only when a larger frame arrives.
                    if (this.encoder.spareBuffer == null || this.encoder.spareBuffer.length < length) {
                        this.encoder.spareBuffer = new byte[length];
                    }
                    final byte[] buf = this.encoder.spareBuffer;
                    // Truncated to whole milliseconds: 2500999 us gives 2500. An int holds about
                    // 24.8 days of milliseconds before it wraps.
                    final int ms = (int)(info.presentationTimeUs / 1000L);
                    buf[0] = 0;
                    buf[1] = 0;
                    buf[2] = 0;
                    buf[3] = 1;
                    // Both the time and the size are written high byte first.
                    buf[4] = (byte)(ms >>> 24);
                    buf[5] = (byte)(ms >> 16);
                    buf[6] = (byte)(ms >> 8);
                    buf[7] = (byte)ms;
                    buf[8] = (byte)(info.size >>> 24);
                    buf[9] = (byte)(info.size >> 16);
                    buf[10] = (byte)(info.size >> 8);
                    buf[11] = (byte)info.size;
                    // Copies from the offset position set above.
                    byteBuffer.get(buf, 12, info.size);
                    try {
                        this.encoder.outputStream.write(buf, 0, length);
                    }
                    catch (IOException ex) {
                        // Reported as 2001: the reader has closed its end.
                        VideoEncoderThread.notifyEncoderStatus(this.encoder.owner, 1);
                    }
                }
            }
            // Every dequeued buffer goes back to the codec, whether or not it was written.
            this.encoder.videoCodec.releaseOutputBuffer(index, false);
        }
    }
}
