/*
 * Holds the fixed settings for one encoding session: frame size, bit rate and the EGL object. The
 * output is either a file or a pair of streams, and each constructor fills one kind of output and
 * leaves the other null.
 */
package com.le.video.camcorder;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.lib.encoder.EglObject;

public final class EncodeConfig
{
    final File file;
    final FileOutputStream outputStream;
    final FileOutputStream secondaryStream;
    final EglObject eglObject;
    final int width;
    final int height;
    final int bitRate;
    
    /**
     * For stream output: file is left null.
     */
    public EncodeConfig(final FileOutputStream outputStream, final FileOutputStream secondaryStream, final int width, final int height, final int bitRate, final EglObject eglObject) {
        this.file = null;
        this.outputStream = outputStream;
        this.secondaryStream = secondaryStream;
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.eglObject = eglObject;
    }
    
    /**
     * For file output: both streams are left null.
     */
    public EncodeConfig(final File file, final int width, final int height, final int bitRate, final EglObject eglObject) {
        this.secondaryStream = (this.outputStream = null);
        this.file = file;
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.eglObject = eglObject;
    }
}
