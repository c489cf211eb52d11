/*
 * Compiles one shared vertex shader with the fragment shader that ProgramType selects, and caches
 * every attribute and uniform location. draw binds the frame texture, uploads the matrices and,
 * depending on the type, the kernel or logo uniforms, then draws a four-vertex strip. Until
 * setTexSize runs, texOffset is all zero, so every kernel tap samples the centre texel.
 */
package com.le.video.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * GL program for one ProgramType. Needs a current GL context from construction to release.
 */
public final class TextureProgram {
	/**
	 * Shared by every type: positions pass through uMVPMatrix, and the same texture coordinates
	 * pass through uTexMatrix for the frame and uLogoMatrix for the logo.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"uniform mat4 uLogoMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"varying vec2 vLogoCoord;\n" +
			"void main() {\n" +
			"    gl_Position = uMVPMatrix * aPosition;\n" +
			"    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"    vLogoCoord = (uLogoMatrix * aTextureCoord).xy;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER_2D =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	/**
	 * Mirrors t to 1 - t, so a t of 0.25 samples at 0.75 and rows come out upside down.
	 */
	private static final String FRAGMENT_SHADER_FLIP =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vec2(vTextureCoord.x, 1.0 - vTextureCoord.y));\n" +
			"}\n";

	private static final String FRAGMENT_SHADER_EXT =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	/**
	 * Weighted sum over the 3x3 neighbourhood: the nine offsets come from texOffset and the
	 * weights from kernel, both indexed the same way.
	 */
	private static final String FRAGMENT_SHADER_FILT =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"uniform float uKernel[9];\n" +
			"uniform vec2 uTexOffset[9];\n" +
			"void main() {\n" +
			"    vec4 sum = vec4(0.0);\n" +
			"    for (int i = 0; i < 9; i++) {\n" +
			"        sum += texture2D(sTexture, vTextureCoord + uTexOffset[i]) * uKernel[i];\n" +
			"    }\n" +
			"    gl_FragColor = sum;\n" +
			"}\n";

	/**
	 * Blends by the logo's alpha: 0 keeps the frame, 1 shows the logo, 0.5 averages the two; the
	 * output alpha is always 1.
	 */
	private static final String FRAGMENT_SHADER_OVERLAY =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"varying vec2 vLogoCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"uniform sampler2D sLogo;\n" +
			"void main() {\n" +
			"    vec4 base = texture2D(sTexture, vTextureCoord);\n" +
			"    vec4 logo = texture2D(sLogo, vLogoCoord);\n" +
			"    gl_FragColor = vec4(mix(base.rgb, logo.rgb, logo.a), 1.0);\n" +
			"}\n";

	private final ProgramType type;
	private final int textureTarget;
	/**
	 * Not final, because release overwrites it.
	 */
	private int programHandle;
	private final int mvpMatrixLoc;
	private final int texMatrixLoc;
	private final int logoMatrixLoc;
	private final int positionLoc;
	private final int textureCoordLoc;
	private final int kernelLoc;
	private final int texOffsetLoc;
	private final int logoSamplerLoc;
	// Identity kernel: the FILT program draws its input unchanged until a kernel is set.
	private final float[] kernel = {0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f};
	/**
	 * Nine x,y pairs, one per kernel tap, in the same order as kernel; all zero until setTexSize.
	 */
	private float[] texOffset = new float[18];

	public TextureProgram(ProgramType type) {
		this.type = type;
		String fragment;
		switch (type) {
			case TEXTURE_EXT:
				fragment = FRAGMENT_SHADER_EXT;
				break;
			case TEXTURE_2D_FILT:
				fragment = FRAGMENT_SHADER_FILT;
				break;
			case TEXTURE_2D_OVERLAY:
				fragment = FRAGMENT_SHADER_OVERLAY;
				break;
			case TEXTURE_2D_UPDOWN_FLIP:
				fragment = FRAGMENT_SHADER_FLIP;
				break;
			default:
				fragment = FRAGMENT_SHADER_2D;
				break;
		}
		// Both draw and createTextureObject bind this target, so EXT textures are created and
		// bound as external OES textures and all other types as 2D.
		textureTarget = type == ProgramType.TEXTURE_EXT ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
		programHandle = GlUtil.createProgram(VERTEX_SHADER, fragment);
		// A handle of 0 is treated as failure, so no TextureProgram exists without a linked
		// program.
		if (programHandle == 0) {
			throw new RuntimeException("Unable to create program");
		}
		positionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition");
		textureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
		mvpMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
		texMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
		logoMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uLogoMatrix");
		// Names missing from the linked program give -1, which is why draw uses kernelLoc and
		// texOffsetLoc only for FILT and logoSamplerLoc only for OVERLAY.
		kernelLoc = GLES20.glGetUniformLocation(programHandle, "uKernel");
		texOffsetLoc = GLES20.glGetUniformLocation(programHandle, "uTexOffset");
		logoSamplerLoc = GLES20.glGetUniformLocation(programHandle, "sLogo");
	}

	public void release() {
		GLES20.glDeleteProgram(programHandle);
		programHandle = -1;
	}

	/**
	 * Sets the texel size the 3x3 kernel steps by.
	 */
	public void setTexSize(int width, int height) {
		// Example: at 640x360, rw = 1/640 = 0.0015625 and rh = 1/360 ≈ 0.00278, one texel each
		// way; a width or height of 0 gives Infinity.
		float rw = 1.0f / width;
		float rh = 1.0f / height;
		// Rows run from bottom (-rh) to top (+rh), each left to right, matching the kernel's index
		// order with the centre at index 4.
		texOffset = new float[] {
				-rw, -rh, 0f, -rh, rw, -rh,
				-rw, 0f, 0f, 0f, rw, 0f,
				-rw, rh, 0f, rh, rw, rh
		};
	}

	/**
	 * Creates a texture for this program's target, with linear filtering and edge clamping.
	 */
	public int createTextureObject() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GlUtil.checkGlError("glGenTextures");
		int texId = textures[0];
		GLES20.glBindTexture(textureTarget, texId);
		// The minification filter is not a mipmap mode, so the texture is complete with level 0
		// alone.
		GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GlUtil.checkGlError("glTexParameter");
		return texId;
	}

	/**
	 * Draws a 4-vertex triangle strip. logoMatrix and logoTexture are read by the overlay type only.
	 */
	public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, FloatBuffer texBuffer, int textureId, float[] texMatrix, int logoTexture, float[] logoMatrix) {
		GLES20.glUseProgram(programHandle);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(textureTarget, textureId);
		// The logo goes on unit 1 while the frame stays on unit 0; sTexture is never set, so it
		// keeps the sampler default of unit 0.
		if (type == ProgramType.TEXTURE_2D_OVERLAY) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, logoTexture);
			GLES20.glUniform1i(logoSamplerLoc, 1);
			GLES20.glUniformMatrix4fv(logoMatrixLoc, 1, false, logoMatrix, 0);
			// Switching back to unit 0 means the unbind at the end of draw applies to the frame's
			// unit.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		}
		GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
		if (type == ProgramType.TEXTURE_2D_FILT) {
			GLES20.glUniform1fv(kernelLoc, 9, kernel, 0);
			GLES20.glUniform2fv(texOffsetLoc, 9, texOffset, 0);
		}
		GLES20.glEnableVertexAttribArray(positionLoc);
		// A stride of 8 bytes is two floats per vertex, matching the size of 2; GL reads from each
		// buffer's current position.
		GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
		GLES20.glEnableVertexAttribArray(textureCoordLoc);
		GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glDisableVertexAttribArray(textureCoordLoc);
		// Only unit 0 is unbound here; an overlay's logo stays bound on unit 1.
		GLES20.glBindTexture(textureTarget, 0);
		GLES20.glUseProgram(0);
	}
}
