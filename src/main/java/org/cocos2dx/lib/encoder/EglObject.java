package org.cocos2dx.lib.encoder;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * An EGL context handed from the preview's GL thread to the encoder, which shares it.
 */
public final class EglObject {

    private static EGLDisplay display = EGL14.EGL_NO_DISPLAY;

    private final EGLContext context;

    private EglObject(EGLContext context) {
        this.context = context;
    }

    /**
     * Opens the default EGL display once for the process.
     */
    public static void eglUtilInit() {
        if (display == EGL14.EGL_NO_DISPLAY) {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        }
    }

    /**
     * Wraps the context current on the calling thread (EGL_NO_CONTEXT when none is).
     */
    public static EglObject eglGetCurrentContext() {
        return new EglObject(EGL14.eglGetCurrentContext());
    }

    public EGLContext getContext() {
        return context;
    }
}
