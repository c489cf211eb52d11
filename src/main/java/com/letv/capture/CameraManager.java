/*
 * Opens a camera through CameraHolder and CameraFactory, sets its display rotation from lens
 * facing and sensor angle, picks a preview size, and previews onto the SurfaceTexture given to
 * setPreviewTexture. One lazily created shared instance keeps the camera, the previewing flag and
 * the CameraParams between calls. openCamera therefore has to run before startPreview,
 * setTorchEnabled or onTouchFocus can act. releaseCamera nulls the camera, and those calls do
 * nothing until the next openCamera. Touch focus maps view coordinates into the camera's
 * -1000..1000 area space, sets focus and metering areas, starts autofocus, and can play a
 * focus-ring animation that FocusAnimationListener places.
 */
package com.letv.capture;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.camera.compat.device.CameraFactory;
import com.camera.compat.device.CameraHolder;
import com.camera.compat.device.CameraOpenException;
import com.camera.compat.device.CameraSettings;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.util.LeLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/***
 * 摄像头管理
 */
public final class CameraManager {

    /**
     * Null before openCamera succeeds and after releaseCamera; the preview, torch and touch-focus
     * methods check it before use.
     */
    private Camera camera;
    /**
     * Set by openCamera. When true, 90 degrees is taken off the back camera's display rotation and
     * added before the front camera's mirroring step.
     */
    private boolean landscape = false;
    private SurfaceTexture previewTexture;
    private static CameraManager instance;
    /**
     * True only after startPreview succeeds, until pause, release or a failed start; pauseCamera
     * releases the camera only while it is true.
     */
    private boolean previewing = false;
    private CameraParams cameraParams;
    private int previewWidth;
    private int previewHeight;
    /**
     * Package-visible so FocusAnimationListener can move, show and hide it; setFocusView hides it
     * until an animation starts.
     */
    View focusView = null;
    /**
     * Its width and height scale touch points in onTouchFocus and bound the focus view's margins,
     * so it must be set before touch focus.
     */
    View previewView = null;
    private boolean meteringEnabled = true;
    /**
     * Recreated as an identity matrix on every touch, so the mapRect call in calculateFocusArea
     * returns the rectangle unchanged.
     */
    private Matrix focusMatrix;
    /**
     * Side of the square focus area in camera area units, where the whole frame spans 2000 units;
     * 200 covers a tenth of each axis.
     */
    private int focusAreaSize = 200;
    private Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener(this);
    /**
     * Kept across touches so a still-running animation can be cancelled before a new one starts.
     */
    private AnimatorSet focusAnimator;

    public static CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /**
     * Stores orientation and parameters, then opens the device. An exception is only logged and
     * leaves the camera field as it was. The method sets rotation and preview size only when a
     * camera is present, and returns the field in either case.
     */
    public Camera openCamera(Context context, CameraParams cameraParams, boolean isLandscape) {
        this.landscape = isLandscape;
        this.cameraParams = cameraParams;
        try {
            camera = openCameraDevice(cameraParams, context);
        } catch (Exception exception) {
            LeLog.e("无法获取摄像头对象", exception);
        }
        if (camera != null) {
            Camera.Parameters cameraParameters = camera.getParameters();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraParams.getCameraId(), cameraInfo);
            // The base rotation is 90 in landscape and 0 otherwise; it is combined with the sensor
            // orientation below.
            int rotation = 0;
            if (landscape) {
                rotation = 90;
            }
            // The front preview is mirrored, so the angles are summed and then negated. A front
            // sensor at 270 in portrait gives 270, then (360-270)%360=90; in landscape,
            // (270+90)%360=0 stays 0.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation = (cameraInfo.orientation + rotation) % 360;
                rotation = (360 - rotation) % 360;
                camera.setDisplayOrientation(rotation);
            } else {
                // A back sensor at 90 gives (90-0+360)%360=90 in portrait and (90-90+360)%360=0 in
                // landscape; adding 360 keeps the value non-negative.
                rotation = (cameraInfo.orientation - rotation + 360) % 360;
                camera.setDisplayOrientation(rotation);
            }
            // The chosen size is written into cameraParameters, so it takes effect only through
            // the setParameters call that follows.
            configurePreviewSize(cameraParameters);
            camera.setParameters(cameraParameters);
        }
        return camera;
    }

    /**
     * Only stores the texture. startPreview hands it to the camera, so this must be called before
     * startPreview.
     */
    public void setPreviewTexture(SurfaceTexture previewTexture) {
        if (previewTexture == null) {
            throw new RuntimeException("传给Camera的View为空");
        }
        this.previewTexture = previewTexture;
    }

    /**
     * A camera that was opened but never previewed is not released by this call.
     */
    public void pauseCamera() {
        if (this.previewing) {
            this.previewing = false;
            releaseCamera();
        }
    }

    /**
     * A failure to attach the texture is logged, and preview is still attempted. Any exception
     * from the outer block clears the flag, and the resulting previewing state is returned.
     */
    public boolean startPreview() {
        if (camera != null) {
            try {
                try {
                    camera.setPreviewTexture(previewTexture);
                } catch (IOException e) {
                    LeLog.e("设置摄像头预览View失败", e);
                }
                camera.startPreview();
                previewing = true;
            } catch (Exception e) {
                previewing = false;
                LeLog.e("打开摄像头失败", e);
                e.printStackTrace();
            }
        } else {
            LeLog.d("没有获取到摄像头");
            previewing = false;
        }
        return previewing;
    }

    /**
     * Re-locks the camera and drops its preview callback before CameraHolder releases it. Nulling
     * the field turns later calls into no-ops and leaves previewing false.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.lock();
            camera.setPreviewCallback(null);
            CameraHolder.getInstance().release();
            LeLog.d("关闭摄像头");
            previewing = false;
            camera = null;
        }
    }

    /**
     * Returns 1 when the flash mode was applied. It returns 0 when there is no camera or no
     * CameraParams, when the camera id equals CAMERA_FACING_FRONT, when no flash modes are
     * supported, or when setParameters throws.
     */
    public int setTorchEnabled(boolean isTorchOn) {
        if (camera == null) {
            return 0;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (cameraParams == null) {
            return 0;
        }
        List<String> flash_modes = parameters.getSupportedFlashModes();
        if (cameraParams == null || cameraParams.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return 0;
        }
        // If the requested mode is unsupported, the flash mode stored in cameraParams stays
        // unchanged; that earlier mode is applied and 1 is still returned.
        if (flash_modes != null) {
            if (isTorchOn) {
                if (flash_modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
            } else if (flash_modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            try {
                parameters.setFlashMode(cameraParams.getFlashMode());
                camera.setParameters(parameters);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public void setPreviewView(View view) {
        this.previewView = view;
    }

    /**
     * Hidden here; only the focus animation makes it visible.
     */
    public void setFocusView(View view) {
        this.focusView = view;
        this.focusView.setVisibility(View.GONE);
    }

    /**
     * Returns true whenever focus-on-touch is enabled in the params, even without a camera, and
     * false otherwise.
     */
    public boolean onTouchFocus(MotionEvent event) {
        if (this.cameraParams.isFocusOnTouch()) {
            this.focusMatrix = new Matrix();
            if (camera != null) {
                // Stops any focus cycle still running, so the autoFocus call below uses the new
                // areas.
                camera.cancelAutoFocus();
                float touchX = event.getX();
                float touchY = event.getY();
                // Maps view pixels to -1000..1000. On a 1080-wide view, x=270 gives
                // 270/1080*2000-1000 = -500, and the view centre gives 0.
                float x = touchX / previewView.getWidth() * 2000 - 1000;
                float y = touchY / previewView.getHeight() * 2000 - 1000;
                // Both areas come from the same point, so focus and metering cover the same
                // square, weighted 600 and 400 below.
                Rect focusArea = this.calculateFocusArea(x, y);
                Rect meteringArea = this.calculateFocusArea(x, y);
                Camera.Parameters parameters = camera.getParameters();
                // Auto focus mode and focus areas are set only when the camera reports support for
                // at least one focus area.
                if (parameters.getMaxNumFocusAreas() > 0) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    List<Camera.Area> listFocusArea = new ArrayList<>();
                    listFocusArea.add(new Camera.Area(focusArea, 600));
                    parameters.setFocusAreas(listFocusArea);
                }
                if (this.meteringEnabled && parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> listMeteringArea = new ArrayList<>();
                    listMeteringArea.add(new Camera.Area(meteringArea, 400));
                    parameters.setMeteringAreas(listMeteringArea);
                }
                // Parameters must be applied before autoFocus so the focus cycle uses the new
                // areas.
                camera.setParameters(parameters);
                camera.autoFocus(this.autoFocusCallback);
                if (this.focusView != null && this.cameraParams.isFocusOnAnimation()) {
                    ObjectAnimator scaleX;
                    ObjectAnimator scaleY;
                    ObjectAnimator inShow;
                    ObjectAnimator hold;
                    ObjectAnimator disappear;
                    // Cancelling a set also ends it, so the listener hides the view before the new
                    // set shows it again.
                    if (this.focusAnimator != null && this.focusAnimator.isRunning()) {
                        this.focusAnimator.cancel();
                    }
                    scaleX = ObjectAnimator.ofFloat(this.focusView, "scaleX", new float[]{1.5F, 1.0F});
                    scaleX.setDuration(500);
                    scaleY = ObjectAnimator.ofFloat(this.focusView, "scaleY", new float[]{1.5F, 1.0F});
                    scaleY.setDuration(500);
                    inShow = ObjectAnimator.ofFloat(this.focusView, "alpha", new float[]{0.0F, 1.0F});
                    inShow.setDuration(500);
                    hold = ObjectAnimator.ofFloat(this.focusView, "alpha", new float[]{1.0F, 1.0F});
                    hold.setDuration(1000);
                    disappear = ObjectAnimator.ofFloat(this.focusView, "alpha", new float[]{1.0F, 0.0F});
                    disappear.setDuration(100);
                    this.focusAnimator = new AnimatorSet();
                    this.focusAnimator.addListener(new FocusAnimationListener(this, touchX, touchY));
                    this.focusAnimator.setInterpolator(new LinearInterpolator());
                    // Scale-down and fade-in run together for 500 ms, the view holds for 1000 ms,
                    // then it fades out in 100 ms, about 1600 ms in total.
                    this.focusAnimator.play(scaleX).with(scaleY);
                    this.focusAnimator.play(scaleY).with(inShow);
                    this.focusAnimator.play(hold).after(inShow);
                    this.focusAnimator.play(disappear).after(hold);
                    this.focusAnimator.start();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Centres a focusAreaSize square on (x, y) and clamps its edges to -1000..1000. For x=-500 the
     * sides are -600 and -400. Near the high edge the square shrinks: x=950 gives 850 and 1000.
     * Near the low edge it keeps full size: x=-1000 gives -1000 and -800, because the far side is
     * computed from the already clamped start.
     */
    private Rect calculateFocusArea(float x, float y) {
        int touchFocusSize = focusAreaSize;
        int left = clampFocusStart((int) x - touchFocusSize / 2);
        int top = clampFocusStart((int) y - touchFocusSize / 2);
        RectF rectF = new RectF(left, top, clampFocusEnd(left + touchFocusSize), clampFocusEnd(top + touchFocusSize));
        focusMatrix.mapRect(rectF);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * Limits a computed far edge to the -1000..1000 camera area range.
     */
    private static int clampFocusEnd(int value) {
        int result;
        if (value > 1000) {
            result = 1000;
        } else if (value < -1000) {
            result = -1000;
        } else {
            result = value;
        }
        return result;
    }

    /**
     * Limits a computed near edge to the same -1000..1000 range, exactly as clampFocusEnd does.
     */
    private static int clampFocusStart(int value) {
        int result;
        if (value > 1000) {
            result = 1000;
        } else if (value < -1000) {
            result = -1000;
        } else {
            result = value;
        }
        return result;
    }

    public boolean isPreviewing() {
        return this.previewing;
    }

    /**
     * Opens the device through CameraHolder and initialises CameraSettings with its parameters;
     * open errors are logged and leave the device null. The returned camera is whatever
     * CameraFactory.obtain produces for that device.
     */
    private static Camera openCameraDevice(CameraParams cameraParams, Context context) {
        CameraFactory cameraFactory = CameraFactory.getInstance();
        Camera camera = null;
        try {
            camera = CameraHolder.getInstance().open(cameraParams.getCameraId());
            if (camera != null) {
                CameraSettings.getInstance().init(context, camera.getParameters(), cameraParams.getCameraId());
            }
        } catch (CameraOpenException e) {
            e.printStackTrace();
            LeLog.e("摄像头打开失败", e);
        } catch (Exception e) {
            e.printStackTrace();
            LeLog.e("摄像头打开失败", e);
        }
        return cameraFactory.obtain(context, camera, cameraParams.getCameraId());
    }

    /**
     * Picks the first supported size whose width exceeds the larger requested side and whose height
     * exceeds the smaller one. The driver's list order decides which one that is. For a 1280x720
     * request, 1280x720 itself is skipped and 1920x1080 qualifies.
     */
    private void configurePreviewSize(Camera.Parameters cameraParameters) {
        List<Camera.Size> supportSize = cameraParameters.getSupportedPreviewSizes();
        // Reset first, so a size from an earlier open cannot make the check below skip the
        // fallback.
        previewWidth = 0;
        previewHeight = 0;

        int fixedWidth = cameraParams.getWidth();
        int fixedHeight = cameraParams.getHeight();

        // Using the longer and shorter requested sides makes the check work for both landscape and
        // portrait requests; for example, 720x1280 behaves like 1280x720.
        int longerSide;
        if (fixedWidth > fixedHeight) {
            longerSide = fixedWidth;
        } else {
            longerSide = fixedHeight;
        }

        // The comparison is strict, so a side equal to the requested one does not qualify.
        for (Camera.Size s : supportSize) {
            if (s.width > longerSide && s.height > Math.min(fixedWidth, fixedHeight)) {
                previewWidth = s.width;
                previewHeight = s.height;
                break;
            }
        }

        // No size is strictly larger on both sides, so the widest supported size is taken, the
        // first listed among equal widths. A 1920x1080 request on a camera whose largest size is
        // 1920x1080 lands here and gets 1920x1080.
        if (previewWidth == 0 || previewHeight == 0) {
            previewWidth = supportSize.get(0).width;
            previewHeight = supportSize.get(0).height;
            for (Camera.Size s : supportSize) {
                if (s.width > previewWidth) {
                    previewWidth = s.width;
                    previewHeight = s.height;
                }
            }
        }
        LeLog.d("设置给Camera的尺寸,width:" + previewWidth + ",height:" + previewHeight);
        cameraParameters.setPreviewSize(previewWidth, previewHeight);
    }

    /**
     * Values from the last configurePreviewSize call; 0 before any camera has been opened.
     */
    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }
}
