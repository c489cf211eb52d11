package com.le.video.camcorder;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Dispatches what codes 0 to 6 to the view's handlers. The view is held weakly so pending messages
 * do not keep it alive.
 */
final class RenderHandler extends Handler {
    private WeakReference rendererRef;

    RenderHandler(CameraPreviewView view) {
        this.rendererRef = new WeakReference(view);
    }

    public final void handleMessage(Message msg) {
        CameraPreviewView view = (CameraPreviewView) this.rendererRef.get();
        switch (msg.what) {
        case 0:
            view.handleOpenCamera((Integer) msg.obj);
            break;
        case 1:
            view.handleSetSurfaceTexture((SurfaceTexture) msg.obj);
            break;
        case 2:
            view.handleStopPreview();
            break;
        case 3:
            view.handleStartRecording();
            break;
        case 4:
            ((Boolean) msg.obj).booleanValue();
            CameraPreviewView.handleRecordingStateChanged();
            break;
        case 5:
            view.handleStopRecording();
            break;
        case 6:
            view.handleDrawError((Integer) msg.obj);
            break;
        default:
            break;
        }

        super.handleMessage(msg);
    }
}
