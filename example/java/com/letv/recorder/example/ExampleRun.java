/*
 * Registers fake cameras, codecs and a microphone, then drives ExampleActivity through its whole
 * life in real time while pumping the main looper, so work posted to the main thread runs.
 * Everything must be registered before setup(), because setup() runs onCreate, which starts
 * publishing at once.
 */
package com.letv.recorder.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Runs ExampleActivity under Robolectric, which plays the Android host: a back and a front camera,
 * pass-through H.264 and AAC codecs, a microphone, then the activity created, resumed, left publishing a few
 * seconds and finished. Started by example/run.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Both encoders copy each input buffer to the output unchanged, using 64 KiB buffers, so
        // the encoded streams are simply the raw input bytes.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        ShadowAudioRecord.setSource(new Microphone());

        // setup() runs create, start and resume, so publishing begins here.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Defaults to 5 seconds, which is 5000 ms; -Dpublish.seconds=10 gives 10000 ms.
        runFor(Long.getLong("publish.seconds", 5) * 1000);
        // finish() is called first, so isFinishing() is true in onDestroy and the publisher gets
        // stopped and released there.
        controller.get().finish();
        controller.pause().stop().destroy();
        // Gives work posted during teardown two more seconds of main-looper time.
        runFor(2000);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        // The camera is opened only to reach its Parameters shadow, then released so the app can
        // open it again.
        Camera camera = Camera.open(id);
        ShadowCamera.ShadowParameters parameters = Shadow.extract(camera.getParameters());
        parameters.initSupportedPreviewSizes();
        parameters.addSupportedPreviewSize(640, 480);
        parameters.addSupportedPreviewSize(1280, 720);
        camera.release();
    }

    /** A microphone hearing a 440 Hz tone, 16-bit mono at 44100 Hz, delivered in real time. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * A running count of samples. It sets the sine's phase, so each read continues the wave
         * where the previous read stopped.
         */
        private long samples;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Reads at most 4096 bytes, rounded down to whole 16-bit samples: a request for 4097
            // bytes yields 4096, and a request for 1 yields 0.
            size = Math.min(size, 4096) & ~1;
            for (int i = 0; i < size; i += 2, samples++) {
                // The amplitude is 8000 out of 32767. At sample 25 the angle is 2*pi*440*25/44100,
                // about 1.567, which is near the peak.
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / 44100.0));
                // Stored little-endian, low byte first, as 16-bit PCM expects.
                data[offset + i] = (byte) value;
                data[offset + i + 1] = (byte) (value >> 8);
            }
            try {
                // Sleeps for the audio's own duration: 4096 bytes are 2048 samples, and
                // 2048*1000/44100 is 46 ms, so reads arrive at real-time pace.
                Thread.sleep(size / 2 * 1000L / 44100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees it.
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs everything queued on the main looper, then sleeps 20 ms. The loop ends at the
            // first check past the deadline.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
