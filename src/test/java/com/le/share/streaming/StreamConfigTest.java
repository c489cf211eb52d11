package com.le.share.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.le.share.streaming.rtmp.RtmpPublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 3: the pipeline that StreamConfig builds from its settings, and its clone.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamConfigTest {
    @Test
    public void buildsTheSelectedSourcesWithFormatAndProfileAndClones() {
        ReflectionHelpers.setStaticField(StreamConfig.class, "instance", null);
        MediaPipeline defaults = StreamConfig.getInstance().build();
        assertTrue(defaults.getAudioSource() instanceof DefaultSource);
        assertTrue(defaults.getVideoSource() instanceof CameraPreviewSource);
        assertTrue(VideoFormat.DEFAULT.matches(defaults.getVideoSender().videoFormat));

        Profile profile = new Profile(44100, 64000);
        StreamConfig config = StreamConfig.getInstance().setContext(RuntimeEnvironment.getApplication())
                .setPublisher(new RtmpPublisher()).useConfigurableEncoder().useCameraEncoderSource().setProfile(profile);
        profile.sampleRate = 8000; // the config keeps its own copy
        for (StreamConfig built : new StreamConfig[] {config, (StreamConfig) config.clone()}) {
            MediaPipeline pipeline = built.build();
            assertTrue(pipeline.getAudioSource() instanceof VideoEncoder);
            assertSame(pipeline.getAudioSource(), pipeline.getAudioSender());
            assertEquals(44100, pipeline.getAudioSender().profile.sampleRate);
            assertEquals(64000, pipeline.getAudioSender().profile.bitRate);
            assertTrue(pipeline.getVideoSource() instanceof CameraEncoderSource);
            assertSame(pipeline.getVideoSource(), pipeline.getVideoSender());
            assertTrue(VideoFormat.DEFAULT.matches(pipeline.getVideoSender().videoFormat));
        }
        ReflectionHelpers.setStaticField(StreamConfig.class, "instance", null);
    }
}
