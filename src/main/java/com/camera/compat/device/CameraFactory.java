/*
 * A lazily created singleton whose obtain() returns the camera it is passed, null included. The
 * context and cameraId do not change the result.
 */
package com.camera.compat.device;

import android.content.Context;
import android.hardware.Camera;

/**
 * Hands out the camera device that CameraHolder opened. A null camera (open failed) stays null.
 */
public final class CameraFactory {

    private static CameraFactory instance;

    public static synchronized CameraFactory getInstance() {
        if (instance == null) {
            instance = new CameraFactory();
        }
        return instance;
    }

    public Camera obtain(Context context, Camera camera, int cameraId) {
        return camera;
    }
}
