/*
 * Keeps the Surface so that recreate on a new EGL core can build a window surface on it again;
 * release frees both the EGL surface and the Surface.
 */
package com.le.video.gles;

import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EGL surface on a Surface, such as a video encoder's input surface.
 */
public final class WindowSurface extends EglSurface {
	private Surface surface;

	public WindowSurface(EglCore eglCore, Surface surface) {
		super(eglCore);
		this.surface = surface;
		eglSurface = createEglSurface();
	}

	@Override
	protected EGLSurface createEglSurface() {
		return eglCore.createWindowSurface(surface);
	}

	/**
	 * Also releases the Surface.
	 */
	@Override
	public void release() {
		super.release();
		if (surface != null) {
			surface.release();
			surface = null;
		}
	}
}
