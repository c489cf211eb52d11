/*
 * Drives RecorderMessageDispose against the singleton Publisher. The publish listener flattens
 * each event into an array holding its code and then its extras, and the test compares batches of
 * these arrays after each step. Ticks come from the timer that initPublisher starts on the main
 * looper, and tick() advances that looper's clock one second at a time. tearDown releases the
 * Publisher so the next test builds a new singleton.
 */
package com.letv.recorder.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.letv.capture.LiveStreamer;
import com.letv.recorder.bean.RecorderInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 4: live-activity messages of RecorderMessageDispose, with the ticks that initPublisher starts.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderMessageDisposeTest {

    /**
     * Filled by the publish listener in the order the events arrive.
     */
    private final List<Object[]> events = new ArrayList<>();

    @After
    public void tearDown() {
        Publisher.getInstance().release();
    }

    /** Code, then the extras, of the events since the last call. */
    private List<Object[]> take() {
        List<Object[]> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    private void assertEvents(Object[]... expected) {
        List<Object[]> taken = take();
        // The counts must match first, so a missing or extra event fails before any element is
        // compared.
        assertEquals(expected.length, taken.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], taken.get(i));
        }
    }

    private static void tick() {
        // idleFor runs everything due within the next 1000 ms, which here is the single timer tick
        // that each assertion expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void activityMessagesAndTicksWhileRecording() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Publisher publisher = Publisher.getInstance();
        publisher.setContext(activity);
        publisher.initPublisher(activity);
        publisher.setPublishListener((code, msg, extra) -> {
            Object[] event = new Object[extra.length + 1];
            event[0] = code;
            System.arraycopy(extra, 0, event, 1, extra.length);
            events.add(event);
        });
        RecorderMessageDispose dispose = RecorderMessageDispose.getInstance();
        RecorderInfo info = new RecorderInfo();
        // The same info is passed twice, and each call reports 1005 with whether needRecord is
        // set.
        dispose.initRecorderInfo(info, (LetvPublisher) publisher);
        info.needRecord = 1;
        dispose.initRecorderInfo(info, (LetvPublisher) publisher);
        assertEvents(new Object[]{1005, false}, new Object[]{1005, true});

        // Among states 0 to 3, only activityState 1 counts as valid; the four checks report three
        // events, which are drained together below.
        assertFalse(dispose.isActivityValid());
        info.activityState = 1;
        assertTrue(dispose.isActivityValid());
        info.activityState = 2;
        assertFalse(dispose.isActivityValid());
        info.activityState = 3;
        assertFalse(dispose.isActivityValid());
        assertEvents(new Object[]{1001}, new Object[]{1004}, new Object[]{1007});

        // Not recording: ticks say nothing, even past the end.
        info.endTime = System.currentTimeMillis() / 1000 - 1;
        tick();
        assertEvents();

        // The publisher is now live, as publish() leaves it.
        LiveStreamer streamer = ReflectionHelpers.getField(publisher, "mediaPublisher");
        streamer.publishing = true;
        info.endTime = System.currentTimeMillis() / 1000 + 300;
        tick();
        // endTime minus now gives the seconds left: 300 and 1800 are reported as they are, while
        // 1000 passes silently.
        assertEvents(new Object[]{1003, 300});
        info.endTime = System.currentTimeMillis() / 1000 + 1800;
        tick();
        assertEvents(new Object[]{1003, 1800});
        info.endTime = System.currentTimeMillis() / 1000 + 1000;
        tick();
        assertEvents();

        // At the end time the publisher stops and 1006 tells the end and the tick's time.
        long end = System.currentTimeMillis() / 1000;
        info.endTime = end;
        tick();
        List<Object[]> stopped = take();
        assertEquals(1, stopped.size());
        assertEquals(1006, stopped.get(0)[0]);
        assertEquals(end, stopped.get(0)[1]);
        assertTrue((long) stopped.get(0)[2] >= end);
        assertFalse(publisher.isRecording());
        // Once the publisher has stopped recording, a further tick reports nothing.
        tick();
        assertEvents();

        // destroy() again, and on an old instance after a new one exists: the new one stays.
        dispose.destroy();
        // A second destroy on the same instance must not throw.
        dispose.destroy();
        RecorderMessageDispose fresh = RecorderMessageDispose.getInstance();
        // destroy on the stale instance leaves the newer singleton in place, so getInstance still
        // returns fresh.
        dispose.destroy();
        assertSame(fresh, RecorderMessageDispose.getInstance());
    }
}
