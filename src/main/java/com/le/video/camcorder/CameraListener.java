/*
 * Has a single callback, so a lambda can implement it; the callback receives the preview's
 * SurfaceTexture.
 */
package com.le.video.camcorder;

import android.graphics.SurfaceTexture;

/**
 * Told when the preview's SurfaceTexture exists, so the camera can be pointed at it.
 */
public interface CameraListener
{
	void onGLSurfaceCreated(SurfaceTexture surfaceTexture);
}
