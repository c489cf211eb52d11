package org.cocos2dx.lib.encoder;

import android.os.Build;

import java.nio.ByteBuffer;

/**
 * This class holds methods used to fix bugs with specific android models
 */
public class EncoderUtils {

    private static boolean useNativeConverter = false;

    /**
     * Method used to send ByteBuffers' arrays to JNI extension
     * @param rgbaBuffer rgba buffer
     * @param yuvBuffer yuv buffer
     * @param bufferWidth width of buffers
     * @param bufferHeight height of buffer
     */
    public static void convertRgbaBuffers(ByteBuffer rgbaBuffer, ByteBuffer yuvBuffer, int bufferWidth, int bufferHeight) {
        // array() exposes the whole backing array, ignoring position and arrayOffset, so both
        // buffers must be heap-backed and writable. Direct buffers throw
        // UnsupportedOperationException and read-only ones throw ReadOnlyBufferException.
        convertrgba2yuv420p(rgbaBuffer.array(), yuvBuffer.array(), bufferWidth, bufferHeight);
    }

    /**
     * Native color converter from RGBA to YUV420 planar
     * @param input RGBA buffer
     * @param output YUV420 buffer
     * @param width width of buffers
     * @param height height of buffer
     */
    private static native void convertrgba2yuv420p(byte[] input, byte[] output, int width, int height);

    /**
     * Check if device works properly using Native converter method
     * @return true if converter should use native library
     */
    public static boolean getUseNativeConverter() {
        return useNativeConverter;
    }

    /**
     * Disables Native converter method
     */
    public static void disableNativeConverter() {
        useNativeConverter = false;
    }

    /**
     * Verifies if device is from the restricted group
     * @return true if device is from restricted group
     */
    public static boolean isBlacklistedDevice() {
        String model = Build.MODEL;
        // Matching is on the full model string, ignoring case only, so a model with a suffix or
        // variant name does not match.
        return  model.equalsIgnoreCase("MI 3") ||
                model.equalsIgnoreCase("OPPO R9tm") ||
                model.equalsIgnoreCase("Moto X Pro") ||
                model.equalsIgnoreCase("HM 1S") ||
                model.equalsIgnoreCase("HM NOTE 1LTE") ||
                model.equalsIgnoreCase("NX507J") ||
                model.equalsIgnoreCase("SCH-I535");

    }
}
