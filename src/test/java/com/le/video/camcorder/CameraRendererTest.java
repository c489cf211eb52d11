/*
 * Checks CameraRenderer's crop and fit arithmetic, and how CameraPreviewView drives the shared
 * encoder, by calling the renderer's GL callbacks directly on the test thread. The renderer helper
 * builds and sizes a renderer. drawFrame and displayQuad read back the texture matrix and the
 * display vertices it computed, and each test compares them with ratios of the preview, video and
 * surface sizes. Status and texture deliveries are posted to the main thread and only run when a
 * test idles the main looper, so the tests idle it after each step that posts.
 */
package com.le.video.camcorder;

import static com.le.video.camcorder.VideoEncoderThreadTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The test plays the GL thread, which does not run here: it calls the renderer's callbacks.
 * SurfaceTexture hands back the matrix it is given, so each frame starts from identity.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRendererTest {
	/**
	 * A GL10 that answers every call with null, so the renderer's void GL calls do nothing and no
	 * real context is needed.
	 */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

	@Before
	public void setUp() {
		// LiveStreamer loads the effect renderer the same way.
		System.loadLibrary("filter");
	}

	/**
	 * Video and preview sizes are set before onSurfaceCreated, and onSurfaceChanged is left to
	 * each test so it can choose the surface shape.
	 */
	static CameraRenderer renderer(boolean mirrored, int videoWidth, int videoHeight, int previewWidth, int previewHeight) {
		CameraRenderer renderer = new CameraRenderer(new CameraPreviewView(RuntimeEnvironment.getApplication()), "/nonexistent", new VideoEncoderThread(), mirrored);
		renderer.setVideoSize(videoWidth, videoHeight);
		renderer.setCameraPreviewSize(previewWidth, previewHeight);
		renderer.onSurfaceCreated(GL, null);
		return renderer;
	}

	static float[] drawFrame(CameraRenderer renderer) throws Exception {
		// The array the renderer fills is reset to identity and returned, so after onDrawFrame it
		// holds only the renderer's own crop.
		float[] matrix = (float[]) field(renderer, "transformMatrix");
		Matrix.setIdentityM(matrix, 0);
		renderer.onDrawFrame(GL);
		return matrix;
	}

	/** The display quad as x0, y0, x1, y0, x0, y1, x1, y1. */
	static float[] displayQuad(CameraRenderer renderer) throws Exception {
		FloatBuffer vertices = (FloatBuffer) field(field(renderer, "displayFilter"), "vertexBuffer");
		float[] quad = new float[8];
		// get advances the buffer's position, so rewinding keeps the renderer's next draw and the
		// next read starting at vertex zero; without it a second get would run out of data.
		vertices.get(quad).position(0);
		return quad;
	}

	@Test
	public void widePreviewIsCroppedInXAndSquareVideoLetterboxedOnTallSurface() throws Exception {
		CameraRenderer renderer = renderer(false, 480, 480, 1280, 720);
		renderer.onSurfaceChanged(GL, 1080, 1920);
		float[] m = drawFrame(renderer);
		// The middle 56.25% of the width, about the centre.
		assertEquals(0.5625f, m[0], 1e-5f);
		// Worked: 720/1280 = 0.5625 of the preview's width matches a square video, and the offset
		// is (1 - 0.5625) / 2 = 0.21875, while y is left whole.
		assertEquals(0.21875f, m[12], 1e-5f);
		assertEquals(1f, m[5], 1e-5f);
		assertEquals(0f, m[13], 1e-5f);
		// On the 1080x1920 surface the square video is 1080 px high, which is 1080/1920 = 0.5625
		// of the height, so in clip units the quad spans y from -0.5625 to 0.5625.
		float[] quad = displayQuad(renderer);
		// 0.21875 of the height off top and bottom; full width.
		assertEquals(-0.5625f, quad[1], 1e-5f);
		assertEquals(0.5625f, quad[5], 1e-5f);
		assertEquals(-1f, quad[0], 1e-5f);
		assertEquals(1f, quad[2], 1e-5f);

		// Turning the surface landscape swaps the fit: the square now takes 1080/1920 of the width
		// and the full height.
		renderer.onSurfaceChanged(GL, 1920, 1080);
		drawFrame(renderer);
		quad = displayQuad(renderer);
		assertEquals(-0.5625f, quad[0], 1e-5f);
		assertEquals(0.5625f, quad[2], 1e-5f);
		assertEquals(-1f, quad[1], 1e-5f);
	}

	@Test
	public void tallPreviewIsCroppedInYAndLiveViewFillsSurfaceThroughFilterBridge() throws Exception {
		CameraRenderer renderer = renderer(true, 640, 480, 480, 640);
		renderer.setBeautyLevel(50);
		renderer.onSurfaceChanged(GL, 1920, 1080);
		// The 480x640 preview is tall while the video is 4:3 wide, so only 0.75 / 1.333 = 0.5625
		// of the height is kept, centred by (1 - 0.5625) / 2 = 0.21875 in m[13]; x is untouched.
		float[] m = drawFrame(renderer);
		assertEquals(1f, m[0], 1e-5f);
		assertEquals(0.5625f, m[5], 1e-5f);
		assertEquals(0.21875f, m[13], 1e-5f);
		// Live mode enlarges instead: (1.778 / 1.333 - 1) / 2 = 1/6 beyond top and bottom.
		float[] quad = displayQuad(renderer);
		assertEquals(-4f / 3f, quad[1], 1e-4f);
		assertEquals(4f / 3f, quad[5], 1e-4f);
		assertEquals(-1f, quad[0], 1e-5f);
		// A beauty level sends the frame through the filter bridge.
		assertNotNull(field(renderer, "filterBridge"));
		// drawResult is zero after the first frame and again after a filter change, so the bridge
		// keeps drawing when the filter is swapped mid-stream.
		assertEquals(0, field(renderer, "drawResult"));
		renderer.setFilter(FilterType.FITLER_COOL);
		drawFrame(renderer);
		assertEquals(0, field(renderer, "drawResult"));
	}

	@Test
	public void previewViewStartsTheEncoderOnItsStreamAndStopsDrawingOnStopPreview() throws Exception {
		// A pass-through video/avc encoder must be registered, or the view's encoder cannot start
		// once frames and a stream arrive.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
		CameraPreviewView view = new CameraPreviewView(RuntimeEnvironment.getApplication());
		List<SurfaceTexture> textures = new ArrayList<>();
		List<Integer> statuses = new ArrayList<>();
		// Recording and both sizes are set before startPreview, which passes them to the renderer
		// it creates.
		view.startRecording("/nonexistent");
		view.setVideoSize(640, 480);
		view.setPreviewSize(640, 480);
		view.setListener(textures::add);
		// A second call replaces the listener: one status each, not two.
		view.setStatusListener(statuses::add);
		view.setStatusListener(statuses::add);
		view.startPreview(null);
		CameraRenderer renderer = view.renderer;
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, 1080, 1920);
		shadowOf(Looper.getMainLooper()).idle();
		// The camera's texture reaches the listener on the main thread.
		assertEquals(1, textures.size());

		// The write end of a pipe serves as the stream, and the view gets it before the first
		// frame so that this frame starts the encoder.
		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		FileOutputStream out = new FileOutputStream(pipe[1].getFileDescriptor());
		view.setOutputStream(out);
		renderer.onDrawFrame(GL);
		// Status 1000 is posted to the main thread from the encoder thread, so the loop sleeps and
		// idles the main looper for up to 5 s (500 × 10 ms) until it arrives.
		for (int i = 0; i < 500 && !statuses.contains(1000); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of(1000), statuses);
		VideoEncoderThread encoder = (VideoEncoderThread) field(renderer, "recorder");
		assertTrue(encoder.isRunning());

		// pauseRecording stops the encoder before it returns, and no further status follows.
		view.pauseRecording();
		assertFalse(encoder.isRunning());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(1000), statuses);
		// A null listener takes the view off the shared encoder, which would keep it.
		view.setStatusListener(null);
		assertFalse(((List<?>) field(encoder, "listeners")).contains(view));
		// Once a stop is requested frames are only latched: recording on again starts nothing.
		view.requestStop();
		view.setOutputStream(out);
		renderer.onDrawFrame(GL);
		assertFalse(encoder.isRunning());
		// stopPreview drops the camera surface, so a later preview must build a new one through
		// onSurfaceCreated.
		view.stopPreview();
		assertNull(field(renderer, "cameraSurface"));
		// Previewing again, as on a resume, draws and starts the encoder again.
		view.setPreviewSize(640, 480);
		view.startPreview(null);
		// The renderer captured earlier is reused, so only onSurfaceCreated is replayed before the
		// draw that restarts the encoder.
		renderer.onSurfaceCreated(GL, null);
		view.setOutputStream(out);
		renderer.onDrawFrame(GL);
		assertTrue(encoder.isRunning());
		view.pauseRecording();
		// Pausing first stops the encoder before the pipe it writes to is closed.
		out.close();
	}

	@Test
	public void statusForACollectedViewIsDropped() throws Exception {
		CameraPreviewView view = new CameraPreviewView(RuntimeEnvironment.getApplication());
		view.startRecording("/nonexistent");
		// onStatus posts to the view's handler. The weak reference is cleared before the looper
		// runs, so the message finds no view, and the test passes as long as handling it throws
		// nothing.
		view.onStatus(1000);
		// What the collector does to the handler's reference once the view is gone.
		((WeakReference<?>) field(field(view, "handler"), "viewRef")).clear();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
