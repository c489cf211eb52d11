/*
 * Sets up EGL for GLES 2 rendering. The constructor initializes the default display, picks an
 * 8-bit RGBA config (recordable when asked) and creates a context that shares objects with the
 * given one. Window and pbuffer surfaces are made from the same display and config, and are made
 * current and swapped through this class. They must be destroyed before release().
 */
package com.le.video.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.cocos2dx.lib.encoder.EglObject;

/**
 * An EGL display and a GLES 2 context that shares its objects with another context.
 */
public final class EglCore {
	/**
	 * The surfaces must be usable as video encoder input.
	 */
	public static final int FLAG_RECORDABLE = 0x01;
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
	private EGLContext context = EGL14.EGL_NO_CONTEXT;
	private EGLConfig config;

	public EglCore(EglObject sharedContext, int flags) {
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// The two out slots receive the major and minor EGL version.
		if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
			throw new RuntimeException("unable to initialize EGL14");
		}
		// The EGL_NONE, 0 pair before the final terminator is a spare slot. Left as it is, the
		// list ends at the first EGL_NONE.
		int[] attribList = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_NONE, 0,
				EGL14.EGL_NONE
		};
		if ((flags & FLAG_RECORDABLE) != 0) {
			// In the 13-entry list, indices 10 and 11 become EGL_RECORDABLE_ANDROID and 1.
			attribList[attribList.length - 3] = EGL_RECORDABLE_ANDROID;
			attribList[attribList.length - 2] = 1;
		}
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Asks for at most one matching config.
		if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
			throw new RuntimeException("unable to find a suitable EGLConfig");
		}
		config = configs[0];
		int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
		// Takes the context to share from the EglObject passed in.
		context = EGL14.eglCreateContext(display, config, sharedContext.getContext(), contextAttribs, 0);
		// eglCreateContext does not throw on failure, so the error is checked right after it.
		checkEglError("eglCreateContext");
	}

	/**
	 * Drops the context and the display; surfaces made from this core must be released first.
	 */
	public void release() {
		// This guard, together with the resets below, makes a second release() do nothing.
		if (display != EGL14.EGL_NO_DISPLAY) {
			// Unbinds the context first so it is not current on this thread when it is destroyed.
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroyContext(display, context);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(display);
		}
		display = EGL14.EGL_NO_DISPLAY;
		context = EGL14.EGL_NO_CONTEXT;
		config = null;
	}

	EGLSurface createWindowSurface(Object surface) {
		int[] surfaceAttribs = {EGL14.EGL_NONE};
		// surface can be any object eglCreateWindowSurface accepts, such as a Surface or a
		// SurfaceTexture.
		EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0);
		checkEglError("eglCreateWindowSurface");
		return eglSurface;
	}

	EGLSurface createOffscreenSurface(int width, int height) {
		int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
		EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0);
		checkEglError("eglCreatePbufferSurface");
		return eglSurface;
	}

	void releaseSurface(EGLSurface eglSurface) {
		EGL14.eglDestroySurface(display, eglSurface);
	}

	void makeCurrent(EGLSurface eglSurface) {
		// The same surface is used both to draw and to read.
		if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	boolean swapBuffers(EGLSurface eglSurface) {
		// Returns false on failure instead of throwing; eglGetError then reports the cause.
		return EGL14.eglSwapBuffers(display, eglSurface);
	}

	private static void checkEglError(String msg) {
		// eglGetError also clears the error, so each check sees only the errors since the previous
		// call.
		int error = EGL14.eglGetError();
		if (error != EGL14.EGL_SUCCESS) {
			throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
		}
	}
}
