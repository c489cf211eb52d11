package com.le.share.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.media.AudioRecord;

import com.le.share.RtmpServer;
import com.le.share.streaming.rtmp.RtmpListener;
import com.le.share.streaming.rtmp.RtmpPublisher;
import com.le.state.StateFlag;
import com.letv.capture.LiveStreamer;
import com.letv.recorder.controller.CameraSurfaceView;
import com.letv.recorder.controller.Publisher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job 1 and the volume gain: live push through Publisher as an app calls it, against nginx-rtmp.
 * The microphone gives a constant sample and the registered AAC encoder passes the PCM through,
 * so the recording's audio packets show the level that was published.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePushTest {
    private static final List<Integer> CODES = Arrays.asList(100, 101, 102, 104, 110);
    private final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(100);

    @After
    public void tearDown() {
        Publisher.getInstance().release();
        StateFlag.setEnabled(false);
    }

    private void hears(int... expected) throws InterruptedException {
        for (int code : expected) assertEquals(Integer.valueOf(code), codes.poll(15, TimeUnit.SECONDS));
    }

    /** The distinct 16-bit samples in the audio packets that the server recorded. */
    private static List<Short> recordedSamples(RtmpServer server, String name) throws Exception {
        File data = new File(server.dir, name + ".pcm");
        RtmpServer.run("ffmpeg", "-v", "fatal", "-i", server.recording(name).getPath(), "-map", "0:a", "-c", "copy", "-f", "data", data.getPath());
        byte[] bytes = Files.readAllBytes(data.toPath());
        System.out.println("ffprobe " + name + ": " + RtmpServer.run("ffprobe", "-v", "fatal", "-count_packets", "-show_entries",
                "stream=codec_name,sample_rate,nb_read_packets", "-of", "csv=p=0", server.recording(name).getPath()).trim());
        assertTrue(bytes.length > 20 * 2048);
        Set<Short> samples = new TreeSet<>();
        for (int i = 0; i + 1 < bytes.length; i += 2) samples.add((short) ((bytes[i] & 0xFF) | (bytes[i + 1] << 8)));
        return List.copyOf(samples);
    }

    @Test
    public void publishesTheMicrophoneAtTheSetGainAndStops() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        ShadowCamera.ShadowParameters parameters = Shadow.extract(camera.getParameters());
        parameters.initSupportedPreviewSizes();
        parameters.addSupportedPreviewSize(1280, 720);
        camera.release();
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // 1024 samples of 1000 every 20 ms, about the pace of a 44100 Hz microphone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                size = Math.min(size, 2048);
                for (int i = 0; i < size; i += 2) {
                    data[offset + i] = (byte) 1000;
                    data[offset + i + 1] = (byte) (1000 >> 8);
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (RtmpServer server = new RtmpServer()) {
            Publisher publisher = Publisher.getInstance();
            publisher.setContext(activity);
            publisher.initPublisher(activity);
            publisher.getVideoRecordDevice().bindingGLView(new CameraSurfaceView(activity));
            assertTrue(publisher.getVideoRecordDevice().start());
            publisher.setPublishListener((code, msg, extra) -> {
                if (CODES.contains(code)) codes.add(code);
            });

            publisher.setUrl(server.url("plain"));
            publisher.publish();
            hears(101, 104);
            // Set up again while live, as a recreated screen does: the stop still ends the stream.
            publisher.initPublisher(activity);
            Thread.sleep(1500);
            publisher.stopPublish();
            hears(110);

            publisher.setVolumeGain(0.5f);
            publisher.setUrl(server.url("gain"));
            publisher.publish();
            hears(101, 104);
            Thread.sleep(1500);
            publisher.stopPublish();
            hears(110);

            publisher.setUrl("rtmp://127.0.0.1:" + RtmpServer.freePort() + "/live/x");
            publisher.publish();
            hears(100);

            // Released while live, without a stop: the stream ends.
            publisher.setUrl(server.url("released"));
            publisher.publish();
            hears(101, 104);
            publisher.release();
            hears(110);

            assertEquals(Arrays.asList((short) 1000), recordedSamples(server, "plain"));
            assertEquals(Arrays.asList((short) 500), recordedSamples(server, "gain"));
        }
    }

    @Test
    public void aStopAsTheFirstPacketGoesOutIsNotLost() throws Exception {
        LiveStreamer streamer = new LiveStreamer();
        streamer.initPublisher();
        streamer.publishing = true; // connecting, as startPublishing leaves it
        RtmpListener listener = ReflectionHelpers.getField(streamer, "rtmpListener");
        Thread stop = new Thread(streamer::stopPublishing);
        // The app's stop is held up while the callback thread reports the first packet.
        synchronized (streamer) {
            stop.start();
            while (stop.getState() != Thread.State.BLOCKED) Thread.sleep(1);
            listener.onStreamingStarted(true);
        }
        stop.join();
        // The first packet is out, so the stop is made now, not left pending with none to finish it.
        assertFalse(ReflectionHelpers.<Boolean>getField(streamer, "stopPending"));
    }

    @Test
    public void microphoneErrorsHandTheCodecInputBuffersBack() throws Exception {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // More failed reads than the codec has input buffers, then audio.
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return reads.getAndIncrement() < 20 ? AudioRecord.ERROR_INVALID_OPERATION : Math.min(size, 2048);
            }
        });
        VideoEncoder encoder = new VideoEncoder(new RtmpPublisher());
        encoder.start();
        InputStream in = ((PipeOutputStream) ReflectionHelpers.getField(encoder, "output")).getInputStream();
        FutureTask<byte[]> header = new FutureTask<>(() -> in.readNBytes(2));
        new Thread(header).start();
        try {
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xF1}, header.get(5, TimeUnit.SECONDS));
        } finally {
            encoder.stop();
        }
    }
}
