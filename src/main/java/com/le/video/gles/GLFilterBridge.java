/*
 * On each frame, render first pushes the effect settings into the GlPipeline chosen at
 * construction. The native library then renders that chain to a texture, and outputFilter draws it
 * as a full quad into the given framebuffer at the constructor's size. The static natives are the
 * one path into the library; GLFilter and GlPipeline call them with their long handles. release
 * frees the native pipeline and deletes the output program, so the GL context must still be
 * current.
 */
package com.le.video.gles;

import android.opengl.GLES20;

/**
 * Runs the camera frame in inputTexture through a pipeline of the native filter library and
 * draws the result into a framebuffer. Mode 1 (live) uses the beauty chain, mode 0 the
 * decoration chain. Must be used on the GL thread.
 */
public final class GLFilterBridge {
	private GlPipeline pipeline;
	private GLFilter outputFilter;
	private int width;
	private int height;

	public GLFilterBridge(int width, int height, int inputTexture, int mode) {
		this.width = width;
		this.height = height;
		if (mode == 1) {
			pipeline = new BeautyPipeline(inputTexture, width, height, 0);
		} else {
			// Flag 2 adds the decoration filter, which takes the overlay text as its resource path.
			pipeline = new VdPipeline(inputTexture, width, height, 2);
		}
		// A plain 2D program, since the pipeline's output is a regular 2D texture rather than the
		// camera's external one.
		outputFilter = new GLFilter(new TextureProgram(ProgramType.TEXTURE_2D));
	}

	public void setStrength(int strength) {
		pipeline.setLightenLevel(strength);
	}

	public void resetContrastLevel() {
		pipeline.resetContrastLevel();
	}

	public void resetSlimmingLevel() {
		pipeline.resetSlimmingLevel();
	}

	public void resetSlimmingDirection() {
		pipeline.resetSlimmingDirection();
	}

	/**
	 * Pushes the settings into the pipeline, renders it and draws its output into framebuffer.
	 */
	public void render(String effect, String secondEffect, float strength, int framebuffer, int beautyLevel, String overlayText) {
		pipeline.updateFilters(effect, secondEffect, strength, beautyLevel, overlayText);
		// The native handle is read straight from the pipeline's protected field, which is
		// reachable because both classes share a package.
		int texture = renderpipeline(pipeline.pipeline);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
		// The identity texture matrix draws the output unchanged over the width and height given
		// at construction.
		outputFilter.drawFrame(texture, GlUtil.identityMatrix, width, height);
	}

	public void release() {
		releasepipeline(pipeline.pipeline);
		outputFilter.release(true);
	}

	// The native filter library (loaded as "filter").
	public static native long createrenderpipeline();

	static native long createfilter(String effect);

	static native void setint(long filter, String key, int value);

	static native void setstring(long filter, String key, String value);

	static native void connect(long filter, long next);

	static native void addfilter(long pipeline, long filter);

	static native void replacefilter(long pipeline, long oldFilter, long newFilter);

	static native void updateframe(long pipeline, int value);

	/**
	 * Renders the chain and returns the 2D texture that holds its output.
	 */
	static native int renderpipeline(long pipeline);

	static native void releasepipeline(long pipeline);
}
