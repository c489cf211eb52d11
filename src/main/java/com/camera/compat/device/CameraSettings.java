/*
 * A lazily created singleton holding one CameraCapabilities. It is null until init() runs and is
 * replaced by each later init().
 */
package com.camera.compat.device;

import android.content.Context;
import android.hardware.Camera;

import com.camera.params.CameraCapabilities;

/**
 * Capabilities of the camera opened last, read from its parameters when it opens.
 */
public final class CameraSettings {

    private static CameraSettings instance;
    private CameraCapabilities capabilities;

    public static synchronized CameraSettings getInstance() {
        if (instance == null) {
            instance = new CameraSettings();
        }
        return instance;
    }

    public void init(Context context, Camera.Parameters parameters, int cameraId) {
        // The capabilities are built from the parameters alone; the context and cameraId do not
        // affect them.
        this.capabilities = new CameraCapabilities(parameters);
    }
}
