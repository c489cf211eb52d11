/*
 * Drains AAC output from the encoder's audio codec on its own thread until a dequeue times out
 * after a stop is requested. On a format change it adds the audio track to the muxer, waits for
 * the muxer to be ready and starts it once. Each later sample goes to the muxer; with no muxer, it
 * is framed with a start code and length and written to the secondary stream. State is shared
 * through the MediaEncoder fields, and the muxer, or the encoder when there is none, is locked
 * around track setup and writes.
 */
package com.le.video.camcorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class OutputDrainThread extends Thread
{
    private MediaEncoder encoder;
    
    public OutputDrainThread(final MediaEncoder encoder) {
        super();
        this.encoder = encoder;
    }
    
    @Override
    public final void run() {
        while (true) {
            // The 10 ms timeout bounds how long a stop waits to be noticed while the codec is
            // idle.
            final int dequeueOutputBuffer = this.encoder.audioCodec.dequeueOutputBuffer(this.encoder.audioBufferInfo, 10000L);
            if (dequeueOutputBuffer == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // The loop ends only on a timeout: while the codec keeps returning output after
                // stop, draining continues.
                if (MediaEncoder.stopRequested) {
                    break;
                }
                continue;
            }
            else {
                if (dequeueOutputBuffer == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Indexes returned from now on refer to the new array.
                    this.encoder.audioOutputBuffers = this.encoder.audioCodec.getOutputBuffers();
                    continue;
                }
                if (dequeueOutputBuffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    final MediaFormat outputFormat = this.encoder.audioCodec.getOutputFormat();
                    // Without a muxer the format is not needed, since stream output writes raw
                    // samples.
                    if (this.encoder.muxer != null) {
                        synchronized (this.encoder.muxer) {
                            this.encoder.audioTrackIndex = this.encoder.muxer.addTrack(outputFormat);
                            this.encoder.audioTrackAdded = true;
                        }
                        // Sleeps in 10 ms steps until muxerReady is set; this loop does not set
                        // it, and no audio is drained while waiting.
                        while (!this.encoder.muxerReady) {
                            try {
                                Thread.sleep(10L);
                            }
                            catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        synchronized (this.encoder.muxer) {
                            // The check limits start to one call, even if muxerStarted was already
                            // set under this lock.
                            if (!this.encoder.muxerStarted) {
                                this.encoder.muxer.start();
                                this.encoder.muxerStarted = true;
                                // On these vivo models a one-byte audio sample is written right after start.
                                if (this.encoder.isVivoDevice) {
                                    final ByteBuffer wrap = ByteBuffer.wrap(new byte[1]);
                                    this.encoder.audioBufferInfo.size = 1;
                                    this.encoder.muxer.writeSampleData(this.encoder.audioTrackIndex, wrap, this.encoder.audioBufferInfo);
                                }
                            }
                        }
                    }
                    continue;
                }
                if (dequeueOutputBuffer < 0) {
                    Log.w("CameraTextureDemo", "unexpected result from encoder.dequeueOutputBuffer: " + dequeueOutputBuffer);
                    continue;
                }
                final ByteBuffer byteBuffer = this.encoder.audioOutputBuffers[dequeueOutputBuffer];
                if (byteBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + dequeueOutputBuffer + " was null");
                }
                // Codec-specific data is not written as a sample; for the muxer it is already in
                // the format passed to addTrack. The buffer is still released below.
                if ((this.encoder.audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    this.encoder.audioBufferInfo.size = 0;
                }
                if (MediaEncoder.stopRequested) {
                    // Only the flag changes; the sample is still written, and the loop then runs
                    // until the next timeout.
                    this.encoder.audioBufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                if (this.encoder.audioBufferInfo.size != 0) {
                    // A muxer can take samples only after start, so output that arrives before
                    // then is treated as an error.
                    if (this.encoder.muxer != null && !this.encoder.muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    try {
                        // Limits the buffer to the valid payload, since both the muxer write and
                        // the copy below read from position to limit.
                        byteBuffer.position(this.encoder.audioBufferInfo.offset);
                        byteBuffer.limit(this.encoder.audioBufferInfo.offset + this.encoder.audioBufferInfo.size);
                        // Locks the muxer when there is one, otherwise the encoder, so writes are
                        // serialized with other code holding the same lock.
                        synchronized (this.encoder.muxer != null ? this.encoder.muxer : this.encoder) {
                            if (this.encoder.muxer != null) {
                                this.encoder.muxer.writeSampleData(this.encoder.audioTrackIndex, byteBuffer, this.encoder.audioBufferInfo);
                            }
                            else if (this.encoder.secondaryStream != null) {
                                // Start code followed by the big-endian payload size, then the payload.
                                final int length = this.encoder.audioBufferInfo.size + 8;
                                // Grows only and is reused. A 300-byte sample gives length=308: 00 00
                                // 00 01 00 00 01 2C, then the payload.
                                if (this.encoder.annexBBuffer == null || this.encoder.annexBBuffer.length < length) {
                                    this.encoder.annexBBuffer = new byte[length];
                                }
                                byteBuffer.get(this.encoder.annexBBuffer, 8, this.encoder.audioBufferInfo.size);
                                this.encoder.annexBBuffer[0] = 0;
                                this.encoder.annexBBuffer[1] = 0;
                                this.encoder.annexBBuffer[2] = 0;
                                this.encoder.annexBBuffer[3] = 1;
                                // >>> and >> give the same byte here, since the cast keeps only
                                // the low eight bits.
                                this.encoder.annexBBuffer[4] = (byte)(this.encoder.audioBufferInfo.size >>> 24);
                                this.encoder.annexBBuffer[5] = (byte)(this.encoder.audioBufferInfo.size >> 16);
                                this.encoder.annexBBuffer[6] = (byte)(this.encoder.audioBufferInfo.size >> 8);
                                this.encoder.annexBBuffer[7] = (byte)this.encoder.audioBufferInfo.size;
                                this.encoder.secondaryStream.write(this.encoder.annexBBuffer, 0, length);
                            }
                        }
                    }
                    catch (IOException ex2) {
                        // Reported as 2001, as for video: the reader has closed its end.
                        VideoEncoderThread.notifyEncoderStatus(this.encoder.owner, 1);
                    }
                }
                // Every dequeued buffer is returned here, including zero-size ones and failed
                // writes, so the codec keeps free output buffers.
                this.encoder.audioCodec.releaseOutputBuffer(dequeueOutputBuffer, false);
            }
        }
    }
}
