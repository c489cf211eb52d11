package com.le.video.camcorder;

/**
 * Releases the renderer's GL objects, so this must run on the GL thread.
 */
final class CallbackRunnable implements Runnable {
    private CameraPreviewView rendererRef;

    CallbackRunnable(CameraPreviewView view) {
        this.rendererRef = view;
    }

    public final void run() {
        this.rendererRef.renderer.release();
    }
}
