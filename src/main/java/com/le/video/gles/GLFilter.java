/*
 * Holds either a TextureProgram with its own quad buffers or a native filter handle; each
 * constructor fills one and leaves the other at null or 0. The draw methods go through the program
 * only: each sets the viewport, clears, draws the quad and returns the GL error. setInt, setString
 * and connect act on the native handle only, so they apply to filters built from an effect name.
 */
package com.le.video.gles;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Either a full-frame quad drawn with a TextureProgram, or a named effect of the native filter
 * library (an effect node that a GlPipeline links into its chain).
 */
public final class GLFilter {
	/**
	 * Corners in strip order (bottom-left, bottom-right, top-left, top-right), the same order
	 * setMargins writes the vertex positions in.
	 */
	private static final float[] FULL_RECTANGLE_TEX_COORDS = {
			0.0f, 0.0f,
			1.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 1.0f
	};

	private TextureProgram program;
	private long handle;
	/**
	 * Eight floats, four x,y corners; setMargins overwrites all of them, so the constructor's zero
	 * margins give the full -1..1 quad.
	 */
	private final FloatBuffer vertexBuffer = GlUtil.createFloatBuffer(new float[8]);
	private final FloatBuffer texBuffer = GlUtil.createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);

	public GLFilter(TextureProgram program) {
		this.program = program;
		setMargins(0.0f, 0.0f, 0.0f, 0.0f);
	}

	public GLFilter(String effect) {
		handle = GLFilterBridge.createfilter(effect);
	}

	/**
	 * Deletes the program when the EGL context is still current; pass false when it is already
	 * gone.
	 */
	public void release(boolean doEglCleanup) {
		if (program != null) {
			if (doEglCleanup) {
				program.release();
			}
			program = null;
		}
	}

	public TextureProgram getProgram() {
		return program;
	}

	public int createTextureObject() {
		return program.createTextureObject();
	}

	/**
	 * Margins are fractions of the viewport: the first pair on the vertical edges, the second on
	 * the horizontal ones. Negative margins draw beyond the viewport, enlarging the image.
	 */
	public void setMargins(float top, float bottom, float left, float right) {
		// Worked example: left 0.1 and right 0.1 give x0 = -0.8 and x1 = 0.8; a left margin of
		// -0.5 moves x0 out to -2.0.
		float x0 = -1.0f + 2.0f * left;
		float x1 = 1.0f - 2.0f * right;
		float y0 = -1.0f + 2.0f * bottom;
		float y1 = 1.0f - 2.0f * top;
		vertexBuffer.put(new float[] {x0, y0, x1, y0, x0, y1, x1, y1});
		// put leaves the position at 8, and the GL attribute pointer reads from the current
		// position, so the buffer must be rewound.
		vertexBuffer.position(0);
	}

	/**
	 * Returns the GL error the draw left, 0 when none.
	 */
	public int drawFrame(int textureId, float[] texMatrix, int width, int height) {
		return draw(GlUtil.identityMatrix, textureId, texMatrix, 0, null, width, height);
	}

	public int drawScaledFrame(float[] scaleMatrix, int textureId, float[] texMatrix, int width, int height) {
		return draw(scaleMatrix, textureId, texMatrix, 0, null, width, height);
	}

	public int drawOverlay(int textureId, int logoTexture, float[] texMatrix, float[] logoMatrix, int width, int height) {
		return draw(GlUtil.identityMatrix, textureId, texMatrix, logoTexture, logoMatrix, width, height);
	}

	private int draw(float[] mvpMatrix, int textureId, float[] texMatrix, int logoTexture, float[] logoMatrix, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// The whole viewport is cleared before every draw, so with positive margins everything
		// outside the quad shows the clear colour.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		program.draw(mvpMatrix, vertexBuffer, texBuffer, textureId, texMatrix, logoTexture, logoMatrix);
		return GlUtil.checkGlError("draw");
	}

	public void setInt(String key, int value) {
		GLFilterBridge.setint(handle, key, value);
	}

	public void setString(String key, String value) {
		GLFilterBridge.setstring(handle, key, value);
	}

	/**
	 * Feeds this effect's output into next.
	 */
	public void connect(GLFilter next) {
		GLFilterBridge.connect(handle, next.handle);
	}

	public long getHandle() {
		return handle;
	}
}
