/*
 * The size is fixed at construction, so recreate on a new core builds a pbuffer of the same width
 * and height.
 */
package com.le.video.gles;

import android.opengl.EGLSurface;

/**
 * Pbuffer surface of a fixed size, read back with glReadPixels.
 */
public final class OffscreenSurface extends EglSurface {
	private final int width;
	private final int height;

	public OffscreenSurface(EglCore eglCore, int width, int height) {
		super(eglCore);
		this.width = width;
		this.height = height;
		// Created only after the size fields are set, because createEglSurface reads them.
		eglSurface = createEglSurface();
	}

	@Override
	protected EGLSurface createEglSurface() {
		return eglCore.createOffscreenSurface(width, height);
	}
}
