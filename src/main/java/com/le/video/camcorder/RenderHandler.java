package com.le.video.camcorder;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Dispatches what codes 0 to 6 to the view's handlers. The view is held weakly so pending messages
 * do not keep it alive; those that arrive after it is collected are dropped.
 */
final class RenderHandler extends Handler {
    private WeakReference<CameraPreviewView> viewRef;

    RenderHandler(CameraPreviewView view) {
        this.viewRef = new WeakReference<>(view);
    }

    public final void handleMessage(Message msg) {
        CameraPreviewView view = this.viewRef.get();
        if (view == null) {
            return;
        }
        switch (msg.what) {
        case 0:
            CameraPreviewView.notifyStatusListener(view, (Integer) msg.obj);
            break;
        case 1:
            CameraPreviewView.notifyCameraListener(view, (SurfaceTexture) msg.obj);
            break;
        case 2:
            CameraPreviewView.handleRenderRequest(view);
            break;
        case 3:
            CameraPreviewView.dropBitmap(view);
            break;
        case 4:
            ((Boolean) msg.obj).booleanValue();
            CameraPreviewView.dropStreamState(view);
            break;
        case 5:
            CameraPreviewView.notifyFrameCallback(view, msg.arg1);
            break;
        case 6:
            CameraPreviewView.notifyFrameCallback(view, (Integer) msg.obj);
            break;
        default:
            break;
        }

        super.handleMessage(msg);
    }
}
