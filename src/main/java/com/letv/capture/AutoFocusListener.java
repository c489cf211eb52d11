/*
 * Autofocus callback the camera calls after each touch-focus request; it ignores the result and
 * does nothing.
 */
package com.letv.capture;

import android.hardware.Camera;

final class AutoFocusListener implements Camera.AutoFocusCallback {
    final CameraManager owner;

    AutoFocusListener(CameraManager cameraManager) {
        this.owner = cameraManager;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }
}
