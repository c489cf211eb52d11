/*
 * Wraps one EGLSurface tied to an EglCore: subclasses build it in createEglSurface, and
 * makeCurrent and swapBuffers hand it to the core. After releaseEglSurface the field holds
 * EGL_NO_SURFACE, and recreate(newCore) must run before the surface can be made current again.
 */
package com.le.video.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL surface of an EglCore, rendered to once made current.
 */
public abstract class EglSurface {
	protected EglCore eglCore;
	protected EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

	protected EglSurface(EglCore eglCore) {
		this.eglCore = eglCore;
	}

	/**
	 * Creates this surface's EGL surface on the current core.
	 */
	protected abstract EGLSurface createEglSurface();

	public void makeCurrent() {
		eglCore.makeCurrent(eglSurface);
	}

	public boolean swapBuffers() {
		return eglCore.swapBuffers(eglSurface);
	}

	/**
	 * Destroys the EGL surface only; the object can be recreated on a new core.
	 */
	public void releaseEglSurface() {
		eglCore.releaseSurface(eglSurface);
		eglSurface = EGL14.EGL_NO_SURFACE;
	}

	public void release() {
		releaseEglSurface();
	}

	public void recreate(EglCore newEglCore) {
		eglCore = newEglCore;
		eglSurface = createEglSurface();
	}
}
