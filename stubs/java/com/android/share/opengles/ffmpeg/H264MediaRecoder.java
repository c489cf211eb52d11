/*
 * Stand-in for an outside native H.264 encoder (software encoder fed with YUV 4:2:0 frames),
 * which is not part of this project. It only hands out handles and accepts frames: it encodes
 * nothing. MediaEncoder reaches it only while EncoderUtils.getUseNativeConverter() is true.
 */
package com.android.share.opengles.ffmpeg;

public final class H264MediaRecoder {
    private static int nextHandle = 1;

    /**
     * Returns a non-zero handle for a width x height encoder.
     */
    public static synchronized int h264_encoder_init(int width, int height) {
        return nextHandle++;
    }

    public static void h264_encoder_set_yuv(int handle, byte[] yuv, int width, int height) {
    }

    public static void h264_encoder_stop(int handle) {
    }
}
