/*
 * Drives VideoEncoderThread end to end on Robolectric. Registered pass-through encoders echo
 * whatever a test queues, a fixed AudioRecord source supplies PCM, and pipes or temp files catch
 * the output. startEncoding runs its setup on the encoder's own thread and reports statuses to the
 * listener added in setUp, so each test waits for status 1000, or 1003 on failure, before it
 * touches the codecs. Frames go in either through queue, which writes straight into the video
 * codec's input, or through onFrameAvailable and onFrameNotify, which post to the thread's
 * handler. tearDown always stops the encoder and clears the audio source.
 */
package com.le.video.camcorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.le.share.streaming.rtmp.RtmpPublisher;
import com.le.share.streaming.rtmp.VideoReader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.encoder.EglObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The encoder thread on Robolectric's pass-through MediaCodec: what is queued into a codec comes
 * out of it unchanged, so the framing of the streams can be read back.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEncoderThreadTest {
	/**
	 * Video units the tests push through the echo codecs and expect back byte for byte, from the
	 * reader or the muxer.
	 */
	static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E, 0x11};
	static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
	static final byte[] IDR = {0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, 0x2F};

	/**
	 * The listener runs on the encoder thread while the test thread reads, so a copy-on-write list
	 * keeps the two from clashing.
	 */
	final List<Integer> statuses = new CopyOnWriteArrayList<>();
	VideoEncoderThread thread = new VideoEncoderThread();

	@Before
	public void setUp() {
		// One config serves both codecs: each input buffer is copied unchanged to the output, with
		// 64 KiB buffers on each side.
		ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in));
		ShadowMediaCodec.addEncoder("video/avc", passThrough);
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough);
		thread.addListener(statuses::add);
	}

	@After
	public void tearDown() {
		thread.stopEncoding();
		ShadowAudioRecord.clearSource();
	}

	static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for at most 500 rounds, about 5 s, then asserts once more so that a
		// timeout fails with the given text.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	static int available(FileInputStream in) {
		try {
			// Wrapped so it fits in a BooleanSupplier, which cannot throw a checked IOException.
			return in.available();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	static byte[] concat(byte[]... parts) {
		// Sized to the sum of the parts, so array() returns exactly their bytes in order.
		ByteBuffer buffer = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
		for (byte[] part : parts) {
			buffer.put(part);
		}
		return buffer.array();
	}

	/**
	 * The 4-byte prefix that each audio frame in the stream starts with, and that separates the
	 * units inside the queued video buffers.
	 */
	static final byte[] START = {0, 0, 0, 1};

	/** Queues data into the video codec as the input surface would. */
	static void queue(MediaCodec codec, byte[] data, int flags) {
		// Waits up to 1,000,000 µs for a free input buffer, then writes the data at the buffer's
		// current position and queues it with timestamp 0 and the given flags.
		int index = codec.dequeueInputBuffer(1000000L);
		codec.getInputBuffer(index).put(data);
		codec.queueInputBuffer(index, 0, data.length, 0, flags);
	}

	static Object field(Object target, String name) throws Exception {
		// getDeclaredField searches only the runtime class itself, so the field must be declared
		// there and not in a superclass; CameraRendererTest imports this helper too.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	@Test
	public void streamOutputIsReadBackByVideoReaderAndAudioFramesFollowTheirHeader() throws Exception {
		ParcelFileDescriptor[] video = ParcelFileDescriptor.createPipe();
		ParcelFileDescriptor[] audio = ParcelFileDescriptor.createPipe();
		byte[] pcm = new byte[64];
		for (int i = 0; i < pcm.length; i++) {
			// Values 1 to 64, so a dropped or shifted byte shows in the comparison.
			pcm[i] = (byte) (i + 1);
		}
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Every read hands back the same 64 bytes, so each audio frame read back should
				// equal pcm.
				System.arraycopy(pcm, 0, data, offset, pcm.length);
				return pcm.length;
			}
		});

		// A secondary stream turns audio on: AudioRecorder -> MediaEncoder -> OutputDrainThread.
		FileOutputStream videoOut = new FileOutputStream(video[1].getFileDescriptor());
		thread.startEncoding(new EncodeConfig(videoOut, new FileOutputStream(audio[1].getFileDescriptor()), 320, 240, 500000, EglObject.eglGetCurrentContext()));
		waitFor("status 1000", () -> statuses.contains(1000));
		assertTrue(thread.isRunning());

		// Robolectric's createPipe is a file: read only what has been written, or the read ends early.
		FileInputStream audioFile = new FileInputStream(audio[0].getFileDescriptor());
		// 8 bytes of framing precede the payload: the START prefix and a 4-byte big-endian length,
		// which readInt decodes.
		waitFor("audio frame written", () -> available(audioFile) >= 8 + pcm.length);
		DataInputStream audioIn = new DataInputStream(audioFile);
		byte[] header = new byte[4];
		audioIn.readFully(header);
		assertArrayEquals(START, header);
		int size = audioIn.readInt();
		assertEquals(pcm.length, size);
		byte[] frame = new byte[size];
		audioIn.readFully(frame);
		assertArrayEquals(pcm, frame);

		MediaCodec codec = thread.encoder.videoCodec;
		byte[] config = concat(START, SPS, START, PPS);
		byte[] key = concat(START, IDR);
		queue(codec, config, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
		queue(codec, key, MediaCodec.BUFFER_FLAG_KEY_FRAME);
		FileInputStream videoFile = new FileInputStream(video[0].getFileDescriptor());
		// The wait allows 12 bytes of framing per buffer: 12 + 17 + 12 + 10 = 51 bytes for the
		// config and key buffers.
		waitFor("video frames written", () -> available(videoFile) >= 12 + config.length + 12 + key.length);
		// The reader parses the pipe on its own thread, so its sps, pps and nalBuffer fields are
		// polled by reflection until they match what was queued.
		VideoReader reader = new VideoReader(new RtmpPublisher());
		reader.setMode(1);
		reader.setInput(videoFile);
		reader.start();
		try {
			waitFor("SPS and PPS parsed", () -> {
				try {
					return Arrays.equals(SPS, (byte[]) field(reader, "sps")) && Arrays.equals(PPS, (byte[]) field(reader, "pps"));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			waitFor("IDR read", () -> {
				try {
					byte[] nal = (byte[]) field(reader, "nalBuffer");
					return nal != null && Arrays.equals(IDR, Arrays.copyOf(nal, IDR.length));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
		} finally {
			// Done in finally so a failed wait still ends the encoder, the pipe's writer and the
			// reader thread; isRunning is false right after stopEncoding returns.
			thread.stopEncoding();
			assertFalse(thread.isRunning());
			videoOut.close();
			reader.stop();
		}
	}
	@Test
	public void fileOutputMuxesVideoAndAudioTracks() throws Exception {
		File file = File.createTempFile("record", ".mp4");
		// With a File instead of streams the output goes through a muxer, whose start flag and
		// track indices are read directly below.
		thread.startEncoding(new EncodeConfig(file, 320, 240, 500000, EglObject.eglGetCurrentContext()));
		waitFor("status 1000", () -> statuses.contains(1000));
		MediaEncoder encoder = thread.encoder;
		queue(encoder.videoCodec, concat(START, SPS, START, PPS), MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
		queue(encoder.videoCodec, concat(START, IDR), MediaCodec.BUFFER_FLAG_KEY_FRAME);
		// The wait needs the muxer started and an audio track, and a lastTimestamp of zero or more
		// then shows the key frame was written.
		waitFor("muxer started with both tracks", () -> encoder.muxerStarted && encoder.audioTrackIndex >= 0);
		waitFor("IDR written", () -> encoder.lastTimestamp >= 0);
		thread.stopEncoding();
		assertTrue(encoder.videoTrackIndex >= 0);
		// A non-empty file after stopEncoding shows the muxed data was flushed to disk.
		assertTrue(file.length() > 0);
	}

	@Test
	public void setupFailureReports1003AndFramesAreSkipped() throws Exception {
		// Neither a file nor a stream: MediaEncoder throws.
		thread.startEncoding(new EncodeConfig((FileOutputStream) null, null, 320, 240, 500000, EglObject.eglGetCurrentContext()));
		waitFor("status 1003", () -> statuses.contains(1003));
		assertFalse(statuses.contains(1000));
		// errored stays set, and the frame below gets no timestamp, so ptsQueue is still empty
		// after stopEncoding.
		assertTrue(thread.errored);
		thread.onFrameAvailable(new SurfaceTexture(1), 1000000000L);
		thread.stopEncoding();
		assertTrue(thread.ptsQueue.isEmpty());

		// A new GL context after a failed setup finds nothing to move, and later messages are handled.
		VideoEncoderThread failed = new VideoEncoderThread();
		failed.startEncoding(new EncodeConfig((FileOutputStream) null, null, 320, 240, 500000, EglObject.eglGetCurrentContext()));
		failed.updateSharedContext(EglObject.eglGetCurrentContext());
		failed.onFrameNotify(7);
		// onFrameNotify is handled on the encoder thread, so textureHandle is polled rather than
		// read once.
		waitFor("texture after the context update", () -> failed.textureHandle == 7);
		failed.stopEncoding();
	}

	@Test
	public void reconfigureDrawsAtTheNewSizeAndKeepsRecordingAudio() throws Exception {
		thread.startEncoding(new EncodeConfig(new FileOutputStream(File.createTempFile("video", ".h264")), new FileOutputStream(File.createTempFile("audio", ".aac")), 320, 240, 500000, EglObject.eglGetCurrentContext()));
		waitFor("status 1000", () -> statuses.contains(1000));
		File audio = File.createTempFile("audio", ".aac");
		EncodeConfig changed = new EncodeConfig(new FileOutputStream(File.createTempFile("video", ".h264")), new FileOutputStream(audio), 640, 480, 500000, EglObject.eglGetCurrentContext());
		Handler handler = (Handler) field(thread, "handler");
		// Message 9 with a new config goes straight to the thread's handler; audio reaching the
		// new file and config reading 640x480 show that both the stream and the size moved over.
		handler.sendMessage(handler.obtainMessage(9, changed));
		waitFor("audio in the new stream", () -> audio.length() > 0);
		waitFor("new size", () -> thread.config.width == 640 && thread.config.height == 480);
	}

	@Test
	public void encoderHandlerDispatchesFramesTextureAndPause() throws Exception {
		// Video only, with no audio stream, so only the frame timestamps matter here.
		thread.startEncoding(new EncodeConfig(new FileOutputStream(File.createTempFile("video", ".h264")), null, 320, 240, 500000, EglObject.eglGetCurrentContext()));
		waitFor("status 1000", () -> statuses.contains(1000));
		SurfaceTexture surface = new SurfaceTexture(1);
		thread.onFrameNotify(7);
		// Timestamps in nanoseconds: 5.000 s, 5.033366 s, 5.066 s and 5.1 s.
		thread.onFrameAvailable(surface, 5000000000L);
		thread.onFrameAvailable(surface, 5033366000L);
		Handler handler = (Handler) field(thread, "handler");
		// Message 7 comes before the third frame and message 8 before the fourth, so only the
		// third frame falls between them.
		handler.sendEmptyMessage(7);
		thread.onFrameAvailable(surface, 5066000000L);
		handler.sendEmptyMessage(8);
		thread.onFrameAvailable(surface, 5100000000L);
		// requestKeyFrame is called while frames are still queued and must not throw.
		thread.requestKeyFrame();
		waitFor("three frames drawn", () -> thread.ptsQueue.size() == 3);
		assertEquals(7, thread.textureHandle);
		// Milliseconds from the first frame; the paused frame got none.
		assertEquals(0L, thread.pollPts());
		// Worked: (5033366000 - 5000000000) / 1e6 = 33.366, truncated to 33; (5100000000 -
		// 5000000000) / 1e6 = 100.
		assertEquals(33L, thread.pollPts());
		assertEquals(100L, thread.pollPts());

		try {
			// A new handler is called directly on the test thread, so the exception for an unknown
			// code surfaces here rather than on the encoder thread.
			new EncoderHandler(thread).handleMessage(Message.obtain(null, 11));
			fail("unknown code must throw");
		} catch (RuntimeException expected) {
		}
	}
}
