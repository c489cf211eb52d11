/*
 * Static OpenGL ES 2.0 helpers for building shader programs, direct float buffers, RGBA textures
 * and texture-backed framebuffers, all acting on the current GL context's bindings. createProgram
 * compiles both shaders through compileShader and links them; any compile or link failure returns
 * 0 after deleting what was made. checkGlError reads and clears one pending GL error and returns
 * it without logging or throwing, so an error is lost unless the caller checks the value. The
 * texture helpers leave the new texture bound to GL_TEXTURE_2D, while createFrameBuffer restores
 * the default framebuffer binding before it returns.
 */
package com.le.video.gles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public final class GlUtil {
	/**
	 * Shared, mutable array set once to identity in the static block; writing into it changes the
	 * matrix for every user.
	 */
	public static final float[] identityMatrix = new float[16];
	static {
		Matrix.setIdentityM(identityMatrix, 0);
	}

	public static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = compileShader(GL_VERTEX_SHADER, vertexSource);
		if (vertexShader == 0)
			return 0;
		int pixelShader = compileShader(GL_FRAGMENT_SHADER, fragmentSource);
		// The already compiled vertex shader is deleted here so a failed fragment compile leaves
		// no shader object behind.
		if (pixelShader == 0) {
			glDeleteShader(vertexShader);
			return 0;
		}

		int program = glCreateProgram();
		checkGlError("glCreateProgram");
		glAttachShader(program, vertexShader);
		checkGlError("glAttachShader");
		glAttachShader(program, pixelShader);
		checkGlError("glAttachShader");
		glLinkProgram(program);
		// Attached shaders are only flagged, and go with the program.
		glDeleteShader(vertexShader);
		glDeleteShader(pixelShader);
		int[] linkStatus = new int[1];
		glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
		// On link failure the program is deleted and 0 is returned, the same failure value as a
		// failed compile; the shaders were already flagged for deletion above.
		if (linkStatus[0] != GL_TRUE) {
			glDeleteProgram(program);
			program = 0;
		}
		return program;
	}

	private static int compileShader(final int shaderType, final String source) {
		int shader = glCreateShader(shaderType);
		checkGlError("glCreateShader type=" + shaderType);
		glShaderSource(shader, source);
		glCompileShader(shader);
		int[] compiled = new int[1];
		glGetShaderiv(shader, GL_COMPILE_STATUS, compiled, 0);
		// A status of 0 means the compile failed; the shader is deleted and 0 returned, which is
		// never a valid shader name.
		if (compiled[0] == 0) {
			glDeleteShader(shader);
			shader = 0;
		}
		return shader;
	}

	public static int checkGlError(String op) {
		// glGetError returns one error code and clears that flag, returning GL_NO_ERROR when none
		// is pending.
		return glGetError();
	}

	public static void checkLocation(int location, String label) {
		if (location < 0) {
			Log.w("Grafika", "negative location for " + label);
		}
	}

	public static FloatBuffer createFloatBuffer(float[] coords) {
		// Each float takes 4 bytes, so 8 coordinates need 8 << 2 = 32 bytes; native byte order
		// lets GL read the floats as written.
		ByteBuffer bb = ByteBuffer.allocateDirect(coords.length << 2);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(coords);
		// Rewinding after put lets GL read from the first coordinate rather than from the end of
		// the data.
		fb.position(0);
		return fb;
	}

	public static int createEmptyTexture2D(int width, int height) {
		checkGlError("genTexture2D start");

		int[] texID = new int[1];
		glGenTextures(1, texID, 0);
		checkGlError("glGenTextures");
		int texture = texID[0];
		glBindTexture(GL_TEXTURE_2D, texture);
		checkGlError("glBindTexture " + texture);
		// Null data allocates width by height RGBA storage with undefined contents. Linear
		// filtering and clamped wrapping need no mipmaps, and they also allow non-power-of-two
		// sizes in ES 2.0.
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
		glTexParameterf(GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		glTexParameterf(GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		checkGlError("glTexParameter");

		return texture;
	}

	public static int loadTexture2D(String path) {
		// Returns -1 for a null path or a file that does not decode, unlike the GL names returned
		// on success.
		if (path == null)
			return -1;
		Bitmap map = BitmapFactory.decodeFile(path);
		if (map == null)
			return -1;
		checkGlError("genTexture2D start");

		int[] texID = new int[1];
		glGenTextures(1, texID, 0);
		checkGlError("glGenTexturesExt");
		int texture = texID[0];
		glBindTexture(GL_TEXTURE_2D, texture);
		checkGlError("glBindTexture " + texture);
		int width = map.getWidth();
		int height = map.getHeight();
		// Shift binds looser than multiplication, so this is width * height * 4 bytes; for
		// example, 100 x 50 gives 20000.
		ByteBuffer buf = ByteBuffer.allocate(width * height << 2);
		map.copyPixelsToBuffer(buf);
		// copyPixelsToBuffer advances the buffer position, so it is rewound before upload so GL
		// reads from the first pixel.
		buf.rewind();
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, buf);
		glTexParameterf(GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		glTexParameterf(GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		checkGlError("glTexParameter");

		return texture;
	}

	public static void deleteTexture(int texture) {
		int[] texs = new int[1];
		texs[0] = texture;
		glDeleteTextures(1, texs, 0);
		checkGlError("deleteTexture2D");
	}

	public static int createFrameBuffer(int tex_id) {
		checkGlError("genFrameBuffer start");
		int[] frame_buffer = new int[1];
		glGenFramebuffers(1, frame_buffer, 0);
		checkGlError("glGenFramebuffers");
		int frame_buffer_id = frame_buffer[0];
		glBindFramebuffer(GL_FRAMEBUFFER, frame_buffer_id);
		checkGlError("glBindFramebuffer " + frame_buffer_id);
		glFramebufferTexture2D(GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, tex_id, 0);
		checkGlError("glFramebufferTexture2D");
		int status = 0;
		if ((status = glCheckFramebufferStatus(GL_FRAMEBUFFER)) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			throw new RuntimeException("Framebuffer not complete, status=" + status);
		}
		// Clears the attached texture to opaque black so its first read is defined; this also
		// changes the context's clear color.
		glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		glClear(GL_COLOR_BUFFER_BIT);
		// Rebinding 0 sends later draws back to the default framebuffer; the returned id must be
		// bound again to render into the texture.
		glBindFramebuffer(GL_FRAMEBUFFER, 0);
		checkGlError("prepareFramebuffer done");

		return frame_buffer_id;
	}

	public static void deleteFrameBuffer(int frame_buffer_id) {
		int[] frame_buffer = new int[1];
		frame_buffer[0] = frame_buffer_id;
		glDeleteFramebuffers(1, frame_buffer, 0);
		// Binds the default framebuffer afterwards so nothing is left bound to the deleted id.
		glBindFramebuffer(GL_FRAMEBUFFER, 0);
		checkGlError("deleteFrameBuffer");
	}
}
