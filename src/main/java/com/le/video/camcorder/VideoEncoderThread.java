/*
 * Owns a background thread with its own Looper: public methods post numbered messages to an
 * EncoderHandler created on that thread, and the static handle methods carry out setup, frame
 * drawing, context switches and reconfiguration. startEncoding starts the thread, waits on lock
 * until run has made the handler, then posts the config; stopEncoding posts messages 1 and 5 and
 * polls isRunning until the loop has ended. Each frame is drawn from a GL texture either into the
 * MediaEncoder's input surface or, when the encoder gives an H.264 handle, into an offscreen
 * surface read back and converted to YUV. Frame times go to ptsQueue for pollPts, and status codes
 * go to every registered StatusListener.
 */
package com.le.video.camcorder;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Looper;

import com.android.share.opengles.ffmpeg.H264MediaRecoder;
import com.le.video.gles.EglCore;
import com.le.video.gles.EglSurface;
import com.le.video.gles.GLFilter;
import com.le.video.gles.GlUtil;
import com.le.video.gles.OffscreenSurface;
import com.le.video.gles.ProgramType;
import com.le.video.gles.TextureProgram;
import com.le.video.gles.WindowSurface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

import org.cocos2dx.lib.encoder.EglObject;
import org.cocos2dx.lib.encoder.EncoderUtils;

public final class VideoEncoderThread implements Runnable
{
	/**
	 * Set when setup fails; blocks frame drawing and audio queueing until the next setup clears
	 * it.
	 */
	boolean errored;
	EglSurface eglSurface;
	MediaEncoder encoder = null;
	/**
	 * Zero selects the encoder input surface path; nonzero selects offscreen drawing with pixel
	 * readback.
	 */
	int h264Handle;
	/**
	 * Times since the first drawn frame, added by frame handling and drained by pollPts, each
	 * under the queue's own lock.
	 */
	LinkedList<Long> ptsQueue;
	boolean recordAudio;
	AudioRecorder audioRecorder;
	AudioConfig audioConfig;
	GLFilter filter;
	EncodeConfig config;
	int textureHandle;
	/**
	 * Running sum of the pts values given to encodeAudio, also set as each video frame's
	 * presentation time.
	 */
	long ptsUs;
	/**
	 * -1 until the first drawn frame, whose timestamp then becomes pts 0.
	 */
	long startTime;
	/**
	 * Guards running, ready and handler between callers and the encoder thread, and is the monitor
	 * startEncoding waits on.
	 */
	private Object lock;
	private ArrayList<StatusListener> listeners;
	private boolean running;
	private boolean ready;
	/**
	 * Read without lock by the posting methods; null before run creates it and after the loop
	 * ends, so posts then do nothing.
	 */
	private volatile EncoderHandler handler;
	boolean audioReady;
	boolean paused;

	public VideoEncoderThread()
	{
		lock = new Object();
		listeners = new ArrayList<>();
		audioReady = false;
	}

	public final void startEncoding(EncodeConfig config)
	{
		synchronized (lock) {
			// A second start while running only logs and returns; the given config is ignored.
			if (running) {
				android.util.Log.w("CameraTextureDemo", "Encoder thread already running");
				return;
			}
			this.config = config;
			ptsUs = 0L;
			startTime = -1L;
			ptsQueue = new LinkedList<>();
			audioRecorder = null;
			audioConfig = null;
			// Audio is recorded only when the config has an output file or a secondary stream.
			if (config.file == null && config.secondaryStream == null) {
				recordAudio = false;
			} else {
				recordAudio = true;
			}
			running = true;
			new Thread(this, "TextureMovieEncoder").start();
			// Blocks until run has created the handler and set ready; an interrupt is swallowed
			// and the wait repeats.
			while (!ready) {
				try {
					lock.wait();
				}
				catch (InterruptedException ie) {}
			}
		}

		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(0, config));
		}
	}

	public final void stopEncoding()
	{
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(1));
			handler.sendMessage(handler.obtainMessage(5));
		}
		// Polls every 100 ms and returns only after run clears running, which happens once
		// Looper.loop returns.
		while (isRunning()) {
			try {
				Thread.sleep(100);
			}
			catch (Exception e) {}
		}
	}

	public final boolean isRunning()
	{
		boolean ret;
		synchronized (lock) {
			ret = running;
		}
		return ret;
	}

	public final void updateSharedContext(EglObject eglObject)
	{
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(4, eglObject));
		}
	}

	public final void onFrameAvailable(SurfaceTexture st, long timestamp)
	{
		synchronized (lock) {
			if (!ready) {
				return;
			}
		}
		// A new matrix per frame, since the message holds it until the encoder thread reads it.
		float mTmpMatrix[] = new float[16];
		st.getTransformMatrix(mTmpMatrix);
		// A frame with a zero timestamp is dropped with a warning.
		if (timestamp == 0L) {
			android.util.Log.w("CameraTextureDemo", "HEY: got SurfaceTexture with timestamp of zero");
			return;
		} else {
			if (handler != null) {
				// Message args are ints, so the 64-bit timestamp is split: 0x100000002 gives arg1
				// 1 and arg2 2, and the receiver must join them again.
				handler.sendMessage(handler.obtainMessage(2, (int)(timestamp >> 32), (int)timestamp, mTmpMatrix));
			}
			return;
		}
	}

	public final void onFrameNotify(int texture)
	{
		synchronized (lock) {
			if (!ready) {
				return;
			}
		}
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(3, texture, 0, null));
		}
	}

	@Override
	public final void run()
	{
		// Looper.prepare must come before the handler is built, so the handler binds to this
		// thread's loop.
		Looper.prepare();
		synchronized (lock) {
			handler = new EncoderHandler(this);
			ready = true;
			// Wakes startEncoding's wait.
			lock.notify();
		}
		Looper.loop();
		synchronized (lock) {
			// Cleared after the loop ends, so a later startEncoding can start a new thread and
			// posts in between do nothing.
			running = false;
			ready = false;
			handler = null;
		}
	}

	public final void addListener(StatusListener listener)
	{
		// ArrayList keeps duplicates, so adding a listener twice notifies it twice;
		// setStatusListener removes first for that reason.
		listeners.add(listener);
	}

	public final void removeListener(StatusListener listener)
	{
		listeners.remove(listener);
	}

	final void notifyListeners(int status)
	{
		for (StatusListener listener : listeners) {
			listener.onStatus(status);
		}
	}

	public final void notifyError()
	{
		// Codes: 1000 set up, 1001 audio prepare returned false, 1002 error, 1003 setup threw,
		// 2000 plus n from notifyEncoderStatus.
		notifyListeners(1002);
	}

	public final void requestKeyFrame()
	{
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(10, Integer.valueOf(1)));
		}
	}

	public final long pollPts()
	{
		// startEncoding must have run, since it creates the queue; an empty queue throws
		// NoSuchElementException.
		synchronized (ptsQueue) {
			return ptsQueue.remove();
		}
	}

	public final void encodeAudio(byte[] data, int len, long pts)
	{
		// Queued only without a setup error and after audio prepare returned true, which is stored
		// in audioReady. ptsUs sums each call's pts: three calls of 23220 give 69660.
		if (!errored && audioReady) {
			ptsUs += pts;
			encoder.queueAudioData(data, len, ptsUs);
		}
	}

	final void releaseEncoder()
	{
		// Audio capture stops before the encoder it feeds, and the EGL surface and filter are
		// released before their core; each field is nulled, so a second call does nothing.
		if (audioRecorder != null) {
			audioRecorder.stop();
			audioRecorder = null;
		}
		if (encoder != null) {
			encoder.stop();
			encoder = null;
		}
		if (eglSurface != null) {
			eglSurface.release();
			eglSurface = null;
		}
		if (filter != null) {
			filter.release(false);
			filter = null;
		}
		if (eglCore != null) {
			eglCore.release();
			eglCore = null;
		}
	}

	// Sets up audio capture, the encoder and the EGL objects for a new recording.
	static void handleStartEncoding(VideoEncoderThread thread, EncodeConfig config)
	{
		// Cleared at each start, so an earlier failure does not block this session's frames.
		thread.errored = false;
		if (thread.recordAudio) {
			thread.audioRecorder = AudioRecorder.getInstance();
			thread.audioReady = thread.audioRecorder.prepare();
			// If audio prepare returns false, no encoder is built. Frames are then skipped,
			// because recordAudio is true and audioReady is false.
			if (!thread.audioReady) {
				thread.notifyListeners(1001);
				return;
			}
			thread.audioConfig = thread.audioRecorder.getConfig();
		}
		try {
			try {
				// RGBA needs 4 bytes per pixel and YUV 4:2:0 needs 1.5: 1280x720 gives 3686400 and
				// 1382400 bytes.
				thread.rgbaBuffer = ByteBuffer.allocateDirect(config.width * config.height << 2);
				thread.yuvBuffer = ByteBuffer.allocateDirect(config.width * config.height * 3 / 2);
				thread.encoder = new MediaEncoder(config.width, config.height, config.bitRate, thread.audioConfig, config.file, config.outputStream, config.secondaryStream, thread);
				thread.h264Handle = thread.encoder.getH264Handle();
			} catch (Exception e) {
				// Wrapped so the outer catch takes the 1003 path.
				throw new RuntimeException(e);
			}
			if (thread.audioRecorder != null) {
				thread.audioRecorder.start(thread);
			}
			// The core shares config.eglObject, so textures from that context can be drawn here.
			thread.eglCore = new EglCore(config.eglObject, EglCore.FLAG_RECORDABLE);
			if (thread.h264Handle == 0) {
				thread.eglSurface = new WindowSurface(thread.eglCore, thread.encoder.getInputSurface());
			} else {
				thread.eglSurface = new OffscreenSurface(thread.eglCore, thread.config.width, thread.config.height);
			}
			thread.eglSurface.makeCurrent();
			if (thread.h264Handle == 0) {
				thread.filter = new GLFilter(new TextureProgram(ProgramType.TEXTURE_2D));
			} else {
				// The readback path uses the up-down flipped program; glReadPixels returns rows
				// starting at the bottom.
				thread.filter = new GLFilter(new TextureProgram(ProgramType.TEXTURE_2D_UPDOWN_FLIP));
			}
		} catch (Exception e) {
			// Every partly built object is released and listeners get 1003; 1000 is sent only
			// after full success.
			thread.errored = true;
			thread.releaseEncoder();
			thread.notifyListeners(1003);
			return;
		}
		thread.notifyListeners(1000);
	}

	// Draws one camera frame into the encoder; the software H.264 path reads the pixels back as YUV.
	static void handleFrameAvailable(VideoEncoderThread thread, float[] matrix, long timestamp)
	{
		// Skips frames after a setup error, while paused (messages 7 and 8), or while audio is
		// required but its prepare has not returned true.
		if (!thread.errored && !thread.paused && (!thread.recordAudio || thread.audioReady)) {
			long pts;
			// The first frame sets startTime and gets pts 0; later ones get the difference divided
			// by 1000000, so 5033000000 after 5000000000 gives 33.
			if (thread.startTime < 0L) {
				thread.startTime = timestamp;
				pts = 0L;
			} else {
				pts = (timestamp - thread.startTime) / 1000000L;
			}
			// One entry per drawn frame, so pollPts callers take one per frame in order.
			synchronized (thread.ptsQueue) {
				thread.ptsQueue.add(Long.valueOf(pts));
			}
			thread.filter.drawFrame(thread.textureHandle, matrix, thread.config.width, thread.config.height);
			thread.encoder.setPresentationTimeUs(thread.ptsUs);
			if (thread.h264Handle != 0) {
				// Reads the frame just drawn on the current offscreen surface; rewind resets the
				// position before conversion.
				GLES20.glReadPixels(0, 0, thread.config.width, thread.config.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, thread.rgbaBuffer);
				GlUtil.checkGlError("glReadPixels");
				thread.rgbaBuffer.rewind();
				EncoderUtils.convertRgbaBuffers(thread.rgbaBuffer, thread.yuvBuffer, thread.config.width, thread.config.height);
				H264MediaRecoder.h264_encoder_set_yuv(thread.h264Handle, thread.yuvBuffer.array(), thread.config.width, thread.config.height);
				// Returns before swapBuffers, because this path hands pixels to the software
				// encoder instead of presenting a surface.
				return;
			}
			thread.eglSurface.swapBuffers();
		}
	}

	static void handleUpdateSharedContext(VideoEncoderThread thread, EglObject sharedContext)
	{
		// Nothing to move after a failed setup or audio prepare: no EGL objects were kept.
		if (thread.eglCore == null) {
			return;
		}
		thread.eglSurface.releaseEglSurface();
		thread.filter.release(false);
		thread.eglCore.release();
		thread.eglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
		// The window path keeps its surface object and recreates it on the new core; the offscreen
		// path builds a new one at the config size.
		if (thread.h264Handle == 0) {
			thread.eglSurface.recreate(thread.eglCore);
		} else {
			thread.eglSurface = new OffscreenSurface(thread.eglCore, thread.config.width, thread.config.height);
		}
		thread.eglSurface.makeCurrent();
		if (thread.h264Handle == 0) {
			thread.filter = new GLFilter(new TextureProgram(ProgramType.TEXTURE_2D));
			return;
		}
		thread.filter = new GLFilter(new TextureProgram(ProgramType.TEXTURE_2D_UPDOWN_FLIP));
	}

	// Releases the current encoder and builds a new one from the given config.
	static void handleReconfigure(VideoEncoderThread thread, EncodeConfig config)
	{
		// Unlike handleStartEncoding, failures here propagate as RuntimeException and no 1003 is reported.
		// The recorder is kept, since releaseEncoder clears it, and surface, draw and readback
		// take the new size from config.
		AudioRecorder recorder = thread.audioRecorder;
		thread.releaseEncoder();
		thread.config = config;
		try {
			thread.rgbaBuffer = ByteBuffer.allocateDirect(config.width * config.height << 2);
			thread.yuvBuffer = ByteBuffer.allocateDirect(config.width * config.height * 3 / 2);
			thread.encoder = new MediaEncoder(config.width, config.height, config.bitRate, thread.audioConfig, config.file, config.outputStream, config.secondaryStream, thread);
			thread.h264Handle = thread.encoder.getH264Handle();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// releaseEncoder also released its AudioRecord, so a new one is prepared.
		if (recorder != null) {
			thread.audioRecorder = recorder;
			recorder.prepare();
			recorder.start(thread);
		}
		// Uses the new config's eglObject, so the shared context can change here too.
		thread.eglCore = new EglCore(config.eglObject, EglCore.FLAG_RECORDABLE);
		if (thread.h264Handle == 0) {
			thread.eglSurface = new WindowSurface(thread.eglCore, thread.encoder.getInputSurface());
		} else {
			thread.eglSurface = new OffscreenSurface(thread.eglCore, thread.config.width, thread.config.height);
		}
		thread.eglSurface.makeCurrent();
		if (thread.h264Handle == 0) {
			thread.filter = new GLFilter(new TextureProgram(ProgramType.TEXTURE_2D));
			return;
		}
		thread.filter = new GLFilter(new TextureProgram(ProgramType.TEXTURE_2D_UPDOWN_FLIP));
	}

	static void notifyEncoderStatus(VideoEncoderThread thread, int code)
	{
		// Encoder codes are offset by 2000, so code 3 reaches listeners as 2003.
		thread.notifyListeners(code + 2000);
	}

	/**
	 * Assigned only in setup, reconfiguration and context update, and nulled by releaseEncoder;
	 * handleUpdateSharedContext checks it for null.
	 */
	EglCore eglCore;
	ByteBuffer rgbaBuffer;
	ByteBuffer yuvBuffer;
}
