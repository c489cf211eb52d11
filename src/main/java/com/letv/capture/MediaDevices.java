/*
 * start sets up the view's renderer on the first call, then opens the camera through
 * CameraManager. If that succeeds, it gives the view the video size, the preview size and the
 * camera, and tells the device listener. recording stays true from a successful start until stop,
 * and onPause, onResume and switchCamera act only while it is set. setGlView must be called before
 * start, because start and every preview step use glView.
 */
package com.letv.capture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.le.video.camcorder.CameraListener;
import com.le.video.camcorder.CameraPreviewView;
import com.le.video.camcorder.FilterType;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.ISurfaceCreatedListener;
import com.letv.recorder.controller.CameraSurfaceView;
import com.letv.recorder.controller.Publisher;
import com.letv.recorder.controller.RecorderContext;

/**
 * 采集设备管理。Owns the camera through CameraManager and drives the bound CameraPreviewView. The
 * camera previews on the view's surface texture once the view hands it over (onGLSurfaceCreated),
 * and each camera frame makes the view redraw.
 */
public final class MediaDevices implements CameraListener {

    private Context context;
    private CameraParams cameraParams;
    private RecorderContext recorderContext;
    private Publisher.RecorderDeviceListener deviceListener;
    private ISurfaceCreatedListener surfaceCreatedListener;
    private CameraManager cameraManager = CameraManager.getInstance();
    private CameraPreviewView glView;
    private Camera camera;
    /**
     * Set by start from the result of openCamera and cleared only by stop.
     */
    private boolean recording = false;
    /**
     * Guards glView.startRecording(null), so later start calls, including ones after stop, do not
     * set the renderer up again.
     */
    private boolean viewStarted = false;

    public MediaDevices(Context context, CameraParams cameraParams, RecorderContext recorderContext) {
        this.context = context;
        this.cameraParams = cameraParams;
        this.recorderContext = recorderContext;
    }

    public void setDeviceListener(Publisher.RecorderDeviceListener listener) {
        this.deviceListener = listener;
    }

    public void setSurfaceCreatedListener(ISurfaceCreatedListener listener) {
        this.surfaceCreatedListener = listener;
    }

    public CameraParams getCameraParams() {
        return cameraParams;
    }

    public void setCameraParams(CameraParams cameraParams) {
        this.cameraParams = cameraParams;
    }

    public void setFocusView(View focusView) {
        cameraManager.setFocusView(focusView);
    }

    public void setGlView(CameraPreviewView glView) {
        this.glView = glView;
        glView.setListener(this);
    }

    /**
     * Touch positions are taken in this view, so focus areas are mapped over its size.
     */
    public void setSurfaceView(CameraSurfaceView surfaceView) {
        cameraManager.setPreviewView(surfaceView);
    }

    /**
     * Opens the camera and starts the bound view. The view's renderer is set up once only.
     */
    public boolean start() {
        if (!viewStarted) {
            glView.startRecording(null);
            viewStarted = true;
        }
        // A failed open leaves recording false, so a later onResume does nothing and start has to
        // be called again.
        recording = openCamera();
        if (recording) {
            startView();
            if (deviceListener != null) {
                deviceListener.onCreateFinished();
            }
        } else if (deviceListener != null) {
            // The message carries what = 0 and the reason string as obj.
            deviceListener.onCreateFailed(Message.obtain(null, 0, "摄像头打开失败"));
        }
        return recording;
    }

    private boolean openCamera() {
        // The camera's orientation follows the recorder context's landscape flag.
        camera = cameraManager.openCamera(context, cameraParams, recorderContext.isUseLanscape());
        return camera != null;
    }

    /**
     * Does nothing more than set the sizes while the view is already previewing.
     */
    private void startView() {
        // The video size comes from CameraParams; the preview size is read from the manager after
        // openCamera, so the two can differ.
        glView.setVideoSize(cameraParams.getWidth(), cameraParams.getHeight());
        glView.setPreviewSize(cameraManager.getPreviewWidth(), cameraManager.getPreviewHeight());
        glView.startPreview(camera);
    }

    /**
     * The view stops before the camera is released, as it stops the camera's preview itself.
     */
    private void closeCamera() {
        glView.stopPreview();
        cameraManager.releaseCamera();
        camera = null;
    }

    /**
     * Reopens a camera that onPause released and restarts the view.
     */
    public void onResume() {
        if (recording) {
            // camera is still set when onPause did not release it, and then only the view
            // restarts; a failed reopen returns with the view stopped.
            if (camera == null && !openCamera()) {
                return;
            }
            startView();
        }
    }

    /**
     * Stops the view. The camera is released only while previewing (CameraManager.pauseCamera).
     */
    public void onPause() {
        if (recording) {
            glView.stopPreview();
            // When the manager is not previewing, camera stays set, and onResume skips the reopen
            // and reuses it.
            if (cameraManager.isPreviewing()) {
                cameraManager.pauseCamera();
                camera = null;
            }
        }
    }

    public void stop() {
        if (recording) {
            closeCamera();
            recording = false;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Returns 1 when the flash mode was applied, and then tells the device listener.
     */
    public int setFlashFlag(boolean flag) {
        // Any other result is returned unchanged and triggers no callback.
        int result = cameraManager.setTorchEnabled(flag);
        if (result == 1 && deviceListener != null) {
            deviceListener.onCameraFlashChanged(flag);
        }
        return result;
    }

    /**
     * model is the ordinal of the FilterType, 0 being FILTER_NORMAL.
     */
    public void setFilterModel(int model) {
        // A model outside the FilterType range throws ArrayIndexOutOfBoundsException.
        glView.setFilter(FilterType.values()[model]);
    }

    /**
     * Closes the current camera and opens cameraId on the same view. Returns false when that
     * camera is already in use, the device is not started, or it fails to open.
     */
    public boolean switchCamera(int cameraId) {
        // Example: with camera 0 open, switchCamera(0) returns false at once and leaves the
        // running camera alone.
        if (!recording || cameraId == cameraParams.getCameraId()) {
            return false;
        }
        closeCamera();
        // The id is stored before the open because openCamera reads it from cameraParams.
        cameraParams.setCameraId(cameraId);
        if (!openCamera()) {
            return false;
        }
        startView();
        return true;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean setFocus(MotionEvent event) {
        return cameraManager.onTouchFocus(event);
    }

    public void release() {
        stop();
    }

    /**
     * The view's new surface texture: the camera previews on it and the view redraws on each of
     * its frames.
     */
    @Override
    public void onGLSurfaceCreated(SurfaceTexture surfaceTexture) {
        // The texture is attached and the frame listener set before preview starts, so the first
        // camera frame already reaches the view.
        cameraManager.setPreviewTexture(surfaceTexture);
        surfaceTexture.setOnFrameAvailableListener(glView);
        cameraManager.startPreview();
        if (surfaceCreatedListener != null) {
            surfaceCreatedListener.onSurfaceCreated();
        }
    }
}
