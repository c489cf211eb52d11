/*
 * Runs VideoRecordDevice through Publisher's singleton with two Robolectric cameras and a
 * CameraSurfaceView. It covers camera open and preview sizing, the GL surface hand-off, pause and
 * resume, flash, filter, touch focus, camera switching and release. setUp registers the cameras
 * before the Publisher is built and binds the view, whose CameraPreviewView each test reaches
 * through getGlView. The camera only starts its preview once surfaceCreated gives the view a
 * texture, so tests call it after start and after each switch. Internal fields of the view, its GL
 * thread and its renderer are read and set through ReflectionHelpers.
 */
package com.letv.recorder.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.le.video.camcorder.CameraPreviewView;
import com.le.video.camcorder.FilterEffects;
import com.le.video.camcorder.FilterType;
import com.letv.recorder.util.SystemTimerListener;
import com.letv.recorder.util.SystemTimerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Jobs 1, 2 and 5: setup and preview, camera controls and release, run as an app calls them from
 * Publisher.getInstance(). The test plays the GL thread's part by handing the view a SurfaceTexture.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordDeviceTest {

    private Activity activity;
    private Publisher publisher;
    private VideoRecordDevice device;
    private CameraSurfaceView surfaceView;
    private CameraPreviewView view;

    /**
     * Opens the camera once to fill its parameters, then releases it so the device opens it fresh;
     * the preview sizes listed are the candidates the device picks from, in this order.
     */
    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        // Shadow.extract gives the Robolectric shadow of these Parameters, which carries the
        // setters used below.
        ShadowCamera.ShadowParameters parameters = Shadow.extract(camera.getParameters());
        parameters.initSupportedPreviewSizes();
        parameters.addSupportedPreviewSize(640, 480);
        parameters.addSupportedPreviewSize(1280, 720);
        parameters.addSupportedPreviewSize(1920, 1080);
        parameters.addSupportedPreviewSize(3840, 2160);
        parameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        parameters.setMaxNumFocusAreas(1);
        parameters.setMaxNumMeteringAreas(1);
        camera.release();
    }

    @Before
    public void setUp() {
        // Back camera as id 0 and front camera as id 1, at 90 and 270 degrees; the switching tests
        // check which id was opened last.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        publisher = Publisher.getInstance();
        publisher.setContext(activity);
        publisher.initPublisher(activity);
        surfaceView = new CameraSurfaceView(activity);
        // The device comes from the Publisher, so it is the one that release() later tears down.
        device = publisher.getVideoRecordDevice();
        device.bindingGLView(surfaceView);
        view = surfaceView.getGlView();
    }

    @After
    public void tearDown() {
        Publisher.getInstance().release();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the GL thread: the view's renderer made its surface texture. */
    private SurfaceTexture surfaceCreated() {
        SurfaceTexture texture = new SurfaceTexture(0);
        view.onGLSurfaceCreated(texture);
        // idle() runs what the view posts to the main thread, where the camera preview starts, as
        // the isPreviewing checks after each call show.
        idle();
        return texture;
    }

    @Test
    public void setupPreviewsOnTheViewsTextureAndPauseResumeReopens() {
        assertTrue(device.start());
        Camera camera = device.getCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Back camera at 90 degrees in portrait.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // 640x360 asked: the first size with both sides above 640.
        assertEquals(1280, shadowOf(camera.getParameters()).getPreviewWidth());
        assertEquals(720, shadowOf(camera.getParameters()).getPreviewHeight());
        // Worked: 640x480 fails because 640 is not above 640, so 1280x720 is taken, while the
        // video keeps the requested 640x360.
        assertEquals(640, (int) ReflectionHelpers.getField(view, "videoWidth"));
        assertEquals(360, (int) ReflectionHelpers.getField(view, "videoHeight"));
        assertEquals(1280, (int) ReflectionHelpers.getField(view, "previewWidth"));
        assertEquals(720, (int) ReflectionHelpers.getField(view, "previewHeight"));
        // The view counts as previewing as soon as start returns, while the camera waits for a
        // texture.
        assertTrue((boolean) ReflectionHelpers.getField(view, "previewing"));
        assertFalse(shadowOf(camera).isPreviewing());

        SurfaceTexture texture = surfaceCreated();
        assertTrue(shadowOf(camera).isPreviewing());

        // A camera frame on the texture makes the view ask for a redraw.
        Object glThread = ReflectionHelpers.getField(view, "mGLThread");
        // The flag is cleared first, so finding it set after the frame event proves the event
        // asked for the redraw.
        ReflectionHelpers.setField(glThread, "mRequestRender", false);
        // postEventFromNative is the static entry through which SurfaceTexture delivers a frame,
        // so calling it runs the view's frame listener as a real frame would.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        idle();
        assertTrue((boolean) ReflectionHelpers.getField(glThread, "mRequestRender"));

        surfaceView.onPause();
        // Pausing the view releases the camera and clears previewing.
        assertTrue(shadowOf(camera).isReleased());
        assertFalse((boolean) ReflectionHelpers.getField(view, "previewing"));

        surfaceView.onResume();
        // Resuming opens a new Camera object, which again needs a new texture before it previews.
        Camera reopened = device.getCamera();
        assertNotSame(camera, reopened);
        assertFalse(shadowOf(reopened).isReleased());
        assertTrue((boolean) ReflectionHelpers.getField(view, "previewing"));
        surfaceCreated();
        assertTrue(shadowOf(reopened).isPreviewing());
    }

    @Test
    public void wideHdRequestPreviewsAtTheNextSizeUp() {
        // The requested size is changed by reflection before start, so start asks for 1280x720.
        ReflectionHelpers.setField(publisher.getCameraParams(), "width", 1280);
        ReflectionHelpers.setField(publisher.getCameraParams(), "height", 720);
        assertTrue(device.start());
        // 1280x720 asked: the first size wider than 1280 and higher than 720.
        assertEquals(1920, shadowOf(device.getCamera().getParameters()).getPreviewWidth());
        // 1280x720 itself is passed over, since its sides only equal the request.
        assertEquals(1080, shadowOf(device.getCamera().getParameters()).getPreviewHeight());
    }

    @Test
    public void cameraControls() {
        device.start();
        surfaceCreated();
        Camera back = device.getCamera();

        // The return is 1 when the torch was set; on the front camera, which offers no flash, it
        // is 0.
        assertEquals(1, device.setFlashFlag(true));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        // Bundle flags sent through update(): 3 turns the flash off and 2 turns it back on, as the
        // assertions show.
        update(3);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());
        update(2);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());

        // Filter model 1 selects FILTER_SWEET, whose effect name the renderer keeps in filterName.
        device.setFilterModel(1);
        Object renderer = ReflectionHelpers.getField(view, "renderer");
        assertEquals(FilterEffects.getEffectName(FilterType.FILTER_SWEET), ReflectionHelpers.getField(renderer, "filterName"));

        // Touch focus near the right edge of a 1000x1000 view: x maps to 950, y to -500, and the
        // 200-wide area is cut at +1000.
        RelativeLayout root = new RelativeLayout(activity);
        View focusView = new View(activity);
        // Inside a RelativeLayout the 100x100 indicator gets margin layout params, which the
        // device moves to the touch point.
        root.addView(focusView, new RelativeLayout.LayoutParams(100, 100));
        device.setFocusView(focusView);
        surfaceView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // Laid out at 1000x1000, so the device scales the touch to the camera's -1000..1000 range:
        // 975 * 2 - 1000 = 950 and 250 * 2 - 1000 = -500.
        surfaceView.layout(0, 0, 1000, 1000);
        surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 975, 250, 0));
        Camera.Parameters parameters = back.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        // Focus areas carry weight 600 and metering areas weight 400, over the same rectangle.
        assertArea(parameters.getFocusAreas(), new Rect(850, -600, 1000, -400), 600);
        assertArea(parameters.getMeteringAreas(), new Rect(850, -600, 1000, -400), 400);
        assertTrue(shadowOf(back).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, focusView.getVisibility());
        // 975 - 100 / 2 = 925, so the indicator is centred on the touch x.
        assertEquals(925, ((ViewGroup.MarginLayoutParams) focusView.getLayoutParams()).leftMargin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        // After 1700 ms of looper time the indicator has been hidden again.
        assertEquals(View.GONE, focusView.getVisibility());

        // Flag 7: the front camera opens and previews on the view's new texture.
        update(7);
        Camera front = device.getCamera();
        // Switching releases the back camera before the front one opens, and the preview again
        // waits for a new texture.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        surfaceCreated();
        assertTrue(shadowOf(front).isPreviewing());
        // No flash on the front camera.
        assertEquals(0, device.setFlashFlag(true));
        // Asking for the facing already in use returns false.
        assertFalse(device.switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT));

        // Flag 6 goes back to the back camera, id 0, and releases the front one.
        update(6);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        surfaceCreated();
        assertTrue(shadowOf(device.getCamera()).isPreviewing());
    }

    private void update(int flag) {
        Bundle bundle = new Bundle();
        bundle.putInt("flag", flag);
        // The first argument is passed as null, and the bundle carries the int under the key
        // "flag".
        device.update(null, bundle);
    }

    private static void assertArea(List<Camera.Area> areas, Rect rect, int weight) {
        // Exactly one area is expected, and both its rectangle and its weight must match.
        assertEquals(1, areas.size());
        assertEquals(rect, areas.get(0).rect);
        assertEquals(weight, areas.get(0).weight);
    }

    @Test
    public void releaseStopsTicksThenDevicesAndStartsOver() {
        device.start();
        surfaceCreated();
        Camera camera = device.getCamera();
        RecorderMessageDispose dispose = RecorderMessageDispose.getInstance();
        AtomicInteger ticks = new AtomicInteger();
        // A listener that counts ticks shows whether SystemTimerManager's timer is still running.
        SystemTimerListener counter = time -> ticks.incrementAndGet();
        SystemTimerManager.getInstance().addListener(counter);
        // One second of looper time gives one tick while the timer runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, ticks.get());

        publisher.release();
        // Three more seconds add no tick, so release stopped the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, ticks.get());
        SystemTimerManager.getInstance().removeListener(counter);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());
        assertFalse(device.isRecording());
        assertFalse((boolean) ReflectionHelpers.getField(view, "previewing"));
        // Release also drops the RecorderMessageDispose and Publisher singletons, so getInstance
        // builds new ones.
        assertNotSame(dispose, RecorderMessageDispose.getInstance());
        assertNotSame(publisher, Publisher.getInstance());
    }
}
