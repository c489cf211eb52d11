/*
 * A lazily created singleton that keeps the camera from the last successful open until release().
 */
package com.camera.compat.device;

import android.hardware.Camera;

/**
 * Holds the one opened camera device, so whoever opened it can have it released.
 */
public final class CameraHolder {

    private static CameraHolder instance;
    private Camera camera;

    public static synchronized CameraHolder getInstance() {
        if (instance == null) {
            instance = new CameraHolder();
        }
        return instance;
    }

    public synchronized Camera open(int cameraId) throws CameraOpenException {
        try {
            // When Camera.open throws, the assignment never happens, so the field keeps its
            // earlier value.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new CameraOpenException(e);
        }
        return camera;
    }

    public synchronized void release() {
        // Clearing the field makes a second release() do nothing.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
