/*
 * Wraps a MediaDevices object that does the capture work, passing camera, flash, filter, focus and
 * lifecycle calls straight to it. bindingGLView links it with a CameraSurfaceView in both
 * directions. As an Observer, it maps command Bundles to flash and camera switches.
 */
package com.letv.recorder.controller;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.le.video.camcorder.CameraPreviewView;
import com.letv.capture.MediaDevices;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.ISurfaceCreatedListener;

import java.util.Observable;
import java.util.Observer;

/**
 * 视频录制设备管理类
 */
public class VideoRecordDevice extends RecordDevices implements Observer{

    private MediaDevices mediaDevices;
    private CameraPreviewView glView;//摄像头的view

    void setPublishListener(Publisher.RecorderDeviceListener listener) {
        mediaDevices.setDeviceListener(listener);
    }

    public VideoRecordDevice(Context context, CameraParams cameraParams, RecorderContext recorderContext) {
        mediaDevices = new MediaDevices(context, cameraParams, recorderContext);
    }

    public void setSurfaceCreatedListener(ISurfaceCreatedListener listener) {
        mediaDevices.setSurfaceCreatedListener(listener);
    }

    /**
     * Locks both this device and CameraParams.class, so params reads and writes of every device in
     * the process wait on one class-wide lock.
     */
    synchronized CameraParams getCameraParams() {
        CameraParams cameraParams;
        synchronized (CameraParams.class) {
            cameraParams = mediaDevices.getCameraParams();
        }
        return cameraParams;
    }

    synchronized void setCameraParams(CameraParams cameraParams) {
        synchronized (CameraParams.class) {
            mediaDevices.setCameraParams(cameraParams);
        }
    }

    public void setFocusView(View focusView) {
        mediaDevices.setFocusView(focusView);
    }

    /**
     * 绑定CameraSurfaceView中的预览view
     *
     * @param surfaceView CameraSurfaceView
     */
    public void bindingGLView(CameraSurfaceView surfaceView) {
        // Until this runs, getGlView returns null and the surface view cannot forward resume,
        // pause or touch focus to this device.
        glView = surfaceView.getGlView();
        mediaDevices.setGlView(glView);
        mediaDevices.setSurfaceView(surfaceView);
        surfaceView.setVideoRecordDevice(this);
    }


    @Override
    public boolean start() {
        return mediaDevices.start();
    }

    void onResume() {
        mediaDevices.onResume();
    }

    void onPause() {
        mediaDevices.onPause();
    }

    @Override
    public void stop() {
        mediaDevices.stop();
    }

    @Override
    public boolean isRecording() {
        return mediaDevices.isRecording();
    }

    @Override
    public void reset() {
    }

    public int setFlashFlag(boolean isflash) {

        return mediaDevices.setFlashFlag(isflash);
    }

    public void setFilterModel(int model) {
        mediaDevices.setFilterModel(model);
    }

    public boolean switchCamera(int cameraId) {
        return mediaDevices.switchCamera(cameraId);
    }

    Camera getCamera() {
        return mediaDevices.getCamera();
    }

    CameraPreviewView getGlView() {
        return glView;
    }

    boolean setFocus(MotionEvent event) {
        return mediaDevices.setFocus(event);
    }

    @Override
    public void release() {
        mediaDevices.release();
    }


    @Override
    public void update(Observable o, Object arg) {

        // arg must be a Bundle; a missing "flag" key reads as 0 and matches no command.
        Bundle bundle = (Bundle) arg;
        int command = bundle.getInt("flag");
        // Commands 3 and 2 turn the flash off and on, and 6 and 7 choose the back or front camera;
        // a single command triggers at most one action.
        if (3 == command) { // 关闭闪关灯
            setFlashFlag(false);
        } else if (2 == command) { // 打开闪光灯
            setFlashFlag(true);
        }

        if (6 == command) {
            // The CameraInfo facing constant is passed as the camera id.
            switchCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        } else if (7 == command) {
            switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

    }

}
