/*
 * A GLSurfaceView that shows the camera preview through CameraRenderer and forwards settings to
 * it, with one static VideoEncoderThread shared by every instance. startRecording must run first,
 * since it creates the renderer and the RenderHandler; setVideoSize and setPreviewSize must then
 * give nonzero sizes before startPreview. Callbacks from the encoder and renderer arrive through
 * the StatusListener and CameraListener methods and are posted to the RenderHandler as numbered
 * messages, and the static helpers pass each kind on to its listener.
 */
package com.le.video.camcorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.le.share.streaming.StreamListener;

import java.io.FileOutputStream;

import org.cocos2dx.lib.encoder.EglObject;
import org.cocos2dx.lib.encoder.EncoderUtils;

public final class CameraPreviewView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener, StatusListener, CameraListener
{
	private Camera camera;
	private int videoWidth;
	private int videoHeight;
	private int previewWidth;
	private int previewHeight;
	private boolean previewing;
	private boolean isVideoLive = false;
	/**
	 * Null until startRecording; the setters below call into it, so they throw
	 * NullPointerException before that.
	 */
	CameraRenderer renderer;
	CameraListener listener;
	private EglObject eglContext = null;
	StatusListener statusListener = null;
	StreamListener secondStreamListener = null;
	StreamListener streamListener = null;
	FrameCallback frameCallback = null;
	private String outputPath;
	/**
	 * Static, so every view and getNextPts use one encoder and its queue of frame times.
	 */
	private static VideoEncoderThread encoder = new VideoEncoderThread();
	private ZoomInfo zoomInfo;

	private boolean initialized = false;
	private boolean released = false;
	private StreamListener previewStreamListener = null;

	private RenderHandler handler = null;

	public CameraPreviewView(Context context) {
		super(context);
		renderer = null;
	}

	public final void startRecording(String path)
	{
		// GLSurfaceView requires the client version to be set before setRenderer.
		setEGLContextClientVersion(2);
		isVideoLive = true;
		handler = new RenderHandler(this);
		previewing = false;
		outputPath = path;
		renderer = new CameraRenderer(this, outputPath, encoder, isVideoLive);
		setRenderer(renderer);
		// Frames draw only when requestRender is called.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public final void setVideoSize(int width, int height)
	{
		// Rounds the width to the nearest multiple of 16: 540 gives 548 >> 4 = 34, then 544, and
		// 530 gives 528; the height is kept as given.
		videoWidth = (width + 8) >> 4 << 4;
		videoHeight = height;
		renderer.setVideoSize(videoWidth, videoHeight);
	}

	public static long getNextPts()
	{
		// Takes the oldest frame time from the shared encoder; throws NoSuchElementException when
		// none is queued.
		return encoder.pollPts();
	}

	public final void setPreviewSize(int width, int height)
	{
		previewWidth = width;
		previewHeight = height;
		renderer.setCameraPreviewSize(previewWidth, previewHeight);
	}

	public final void setRotation(int rotation)
	{
		renderer.setRotation(rotation);
	}

	public final void setBitRate(int bitRate)
	{
		renderer.setBitRate(bitRate);
	}

	public final void disableFilterOutput()
	{
		renderer.disableFilterOutput();
	}

	public final void setBeautyLevel(int level)
	{
		renderer.setBeautyLevel(level);
	}

	public final void startPreview(Camera camera)
	{
		try {
			// A second call while previewing is ignored.
			if (previewing) return;
			// Both size checks throw before any state changes; sneakyThrow rethrows the checked
			// Exception unchanged.
			if (videoWidth == 0 || videoHeight == 0) {
				throw new Exception("Profile size must be set before startPreview!");
			}
			if (previewWidth == 0 || previewHeight == 0)
				throw new Exception("Camera preview size must be set before startPreview!");

			this.camera = camera;

			// A null camera is allowed; zoomInfo is then left as it was.
			if (this.camera != null) {
				zoomInfo = new ZoomInfo();
				Camera.Parameters parameters = this.camera.getParameters();
				zoomInfo.zoomSupported = parameters.isZoomSupported();
				if (zoomInfo.zoomSupported) {
					zoomInfo.maxZoom = parameters.getMaxZoom();
					// A supported zoom with a maximum of 0 counts as unsupported.
					if (zoomInfo.maxZoom == 0) {
						zoomInfo.zoomSupported = false;
					}
				}
			}
			this.onResume();
			previewing = true;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final void stopPreview()
	{
		if (!previewing) return;
		// Rendering pauses, the camera stops, the renderer is asked to stop, CallbackRunnable is
		// queued on the GL thread, and only then does this block in awaitRelease.
		onPause();

		if (camera != null) {
			camera.stopPreview();
		}

		renderer.requestStop();
		this.queueEvent(new CallbackRunnable(this));
		renderer.awaitRelease();
		previewing = false;
	}

	public final void setOutputStream(FileOutputStream outputStream)
	{
		renderer.setOutputStream(outputStream);
		// Setting a stream also turns recording on; pauseRecording only turns it off and keeps the
		// stream.
		renderer.setRecording(true);
	}

	public final void pauseRecording()
	{
		renderer.setRecording(false);
	}

	public final void restartEncoder()
	{
		renderer.restartEncoder();
	}

	public final void requestStop()
	{
		renderer.requestStop();
	}

	public final void stopRecording()
	{
		if (renderer != null) {
			// Only the logo is disabled here; recording state and the encoder are left as they
			// are.
			renderer.disableLogo();
		}
	}

	public final void setStatusListener(StatusListener listener)
	{
		statusListener = listener;
		// Registers this view, not the given listener, with the shared encoder, once. A null
		// listener takes the view off it, so the encoder no longer keeps it.
		encoder.removeListener(this);
		if (listener != null) {
			encoder.addListener(this);
		}
	}

	@Override
	public final void onStatus(int status) {
		if (handler != null) {
			// Message 0 carries the encoder status; it is dropped before startRecording has
			// created the handler.
			handler.sendMessage(handler.obtainMessage(0, Integer.valueOf(status)));
		}
	}

	public final void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		// Each new camera frame requests one draw, which drives the when-dirty render mode.
		requestRender();
	}

	public final void setListener(CameraListener listener)
	{
		this.listener = listener;
	}

	public final void setFrameCallback(FrameCallback callback)
	{
		frameCallback = callback;
	}

	@Override
	public final void onGLSurfaceCreated(SurfaceTexture surfaceTexture)
	{
		// Keeps the EGL context current on the calling thread.
		eglContext = EglObject.eglGetCurrentContext();
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(1, surfaceTexture));
		}
	}

	public final void onRecordingState(int state)
	{
		if (handler != null) {
			// Message 6 carries the recording state; dropped before startRecording.
			handler.sendMessage(handler.obtainMessage(6, Integer.valueOf(state)));
		}
	}

	public final void handleBitmap(Bitmap bitmap)
	{
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(3, bitmap));
		}
	}

	public static void warmUp() {}

	public final void setFilter(FilterType filterType)
	{
		renderer.setFilter(filterType);
	}
	
	public static void disableNativeConverter() {
		EncoderUtils.disableNativeConverter();
	}

	static void notifyStatusListener(CameraPreviewView view, int status) {
		// A null listener makes each of these helpers do nothing.
		if (view.statusListener != null) {
			view.statusListener.onStatus(status);
		}
	}

	static void notifyCameraListener(CameraPreviewView view, SurfaceTexture surfaceTexture) {
		if (view.listener != null) {
			view.listener.onGLSurfaceCreated(surfaceTexture);
		}
	}

	static void handleRenderRequest(CameraPreviewView view) {
		view.requestRender();
	}

	/**
	 * Message 3, the captured bitmap, goes to no listener.
	 */
	static void dropBitmap(CameraPreviewView view) {
	}

	/**
	 * Message 4 goes to no listener.
	 */
	static void dropStreamState(CameraPreviewView view) {
	}

	static void notifyFrameCallback(CameraPreviewView view, int value) {
		if (view.frameCallback != null) {
			view.frameCallback.onFrame(value);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
