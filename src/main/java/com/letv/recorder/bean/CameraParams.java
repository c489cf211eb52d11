/*
 * Camera settings with their defaults: back camera, flash off, no touch focus, focus animation on,
 * 640x360 and 1,000,000 bit/s. Only the camera id, flash mode and touch focus have setters; size,
 * bitrate and animation always keep their defaults. MediaDevices reads the id and size, and writes
 * the id when it switches cameras.
 */
package com.letv.recorder.bean;

import android.hardware.Camera;

/**
 * 摄像头参数
 */
public class CameraParams {

    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    private boolean focusOnTouch = false;
    private boolean focusOnAnimation = true;
    private int width = 640;
    private int height = 360;
    private int videoBitrate = 1000 * 1000;

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    public boolean isFocusOnTouch() {
        return focusOnTouch;
    }

    public void setFocusOnTouch(boolean focusOnTouch) {
        this.focusOnTouch = focusOnTouch;
    }

    public boolean isFocusOnAnimation() {
        return focusOnAnimation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }
}
