/*
 * A Runnable that calls release on the given view's renderer, which frees its GL objects and wakes
 * a thread waiting in awaitRelease.
 */
package com.le.video.camcorder;

final class CallbackRunnable implements Runnable {
    private CameraPreviewView view;

    CallbackRunnable(CameraPreviewView view) {
        this.view = view;
    }

    public final void run() {
        this.view.renderer.release();
    }
}
