/*
 * Checked, so callers of CameraHolder.open must handle a failed open.
 */
package com.camera.compat.device;

/**
 * The camera device could not be opened.
 */
public class CameraOpenException extends Exception {

    public CameraOpenException(Throwable cause) {
        super(cause);
    }
}
