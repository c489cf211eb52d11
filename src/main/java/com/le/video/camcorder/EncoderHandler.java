/*
 * Dispatches messages that run on this handler's looper thread to a VideoEncoderThread, choosing
 * by message.what. The codes cover start, release, frame available, texture id, shared context
 * update, reconfigure, pause and resume, a sync-frame request and quit. The thread is held through
 * a weak reference, so once it has been collected, messages are logged and dropped. An unknown
 * code throws.
 */
package com.le.video.camcorder;

import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.encoder.EglObject;

public final class EncoderHandler extends Handler
{
    /**
     * Weak, so a pending handler does not keep the encoder thread reachable.
     */
    private WeakReference<VideoEncoderThread> encoderRef;
    
    /**
     * Uses the no-argument Handler constructor, so it binds to the calling thread's Looper and
     * must be built on a thread that has one.
     */
    public EncoderHandler(final VideoEncoderThread videoEncoderThread) {
        this.encoderRef = new WeakReference<>(videoEncoderThread);
    }
    
    @Override
    public final void handleMessage(final Message message) {
        final int what = message.what;
        final Object obj = message.obj;
        final VideoEncoderThread videoEncoderThread = this.encoderRef.get();
        if (videoEncoderThread == null) {
            Log.w("CameraTextureDemo", "EncoderHandler.handleMessage: encoder is null");
            return;
        }
        switch (what) {
            case 0: {
                VideoEncoderThread.handleStartEncoding(videoEncoderThread, (EncodeConfig)obj);
                return;
            }
            case 1: {
                videoEncoderThread.releaseEncoder();
                return;
            }
            case 2: {
                // The timestamp arrives split into its high and low 32 bits.
                final long high = message.arg1;
                // The mask stops sign extension: arg2 = -1 gives 0xFFFFFFFF, and with arg1 = 1 the
                // result is 0x1FFFFFFFF.
                final long low = message.arg2 & 0xFFFFFFFFL;
                VideoEncoderThread.handleFrameAvailable(videoEncoderThread, (float[])obj, high << 32 | low);
                return;
            }
            case 7: {
                videoEncoderThread.paused = true;
                return;
            }
            case 8: {
                videoEncoderThread.paused = false;
                return;
            }
            case 4: {
                VideoEncoderThread.handleUpdateSharedContext(videoEncoderThread, (EglObject)message.obj);
                return;
            }
            case 5: {
                // Quits the looper of the thread running this handler, which ends its message
                // loop; messages still queued are not handled.
                Looper.myLooper().quit();
                return;
            }
            case 3: {
                videoEncoderThread.textureHandle = message.arg1;
                return;
            }
            case 9: {
                VideoEncoderThread.handleReconfigure(videoEncoderThread, (EncodeConfig) message.obj);
                return;
            }
            case 10: {
                // Asks the video codec for a sync frame; the native encoder path has no codec.
                if (videoEncoderThread.encoder != null && videoEncoderThread.encoder.videoCodec != null) {
                    final Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    videoEncoderThread.encoder.videoCodec.setParameters(params);
                }
                return;
            }
            case 6: {
                // Accepted and ignored, so it does not reach the default throw.
                return;
            }
            default: {
                throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }
}
