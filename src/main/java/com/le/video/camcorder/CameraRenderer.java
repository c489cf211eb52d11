/*
 * Takes camera frames through an external OES texture and crops them to the video aspect. When a
 * filter or beauty level is set, they also go through a GLFilterBridge pass. Each frame is
 * rendered into offscreen framebuffers, the encode texture and encode SurfaceTexture go to the
 * VideoEncoderThread, and the mix texture is drawn to the screen. recordStatus drives the encoder:
 * 0 starts a new one with the current EGL context, 1 means it is running, and 2 hands it a new
 * shared context. setRecording and onSurfaceCreated set the status, and onDrawFrame advances it.
 * GL objects are created in onSurfaceCreated and freed in release, which wakes a thread blocked in
 * awaitRelease.
 */
package com.le.video.camcorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.le.video.gles.GLFilter;
import com.le.video.gles.GLFilterBridge;
import com.le.video.gles.ProgramType;
import com.le.video.gles.TextureProgram;
import com.le.video.gles.GlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.encoder.EglObject;
import org.cocos2dx.lib.encoder.EncoderUtils;

public final class CameraRenderer implements GLSurfaceView.Renderer {
    /**
     * When non-null it wins over the streams when onDrawFrame builds the EncodeConfig.
     */
    private File outputFile;
    private FileOutputStream outputStream;
    private FileOutputStream secondaryStream;
    private int viewWidth;
    private int viewHeight;
    private String outputDir;
    private int previewWidth;
    private int previewHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    private SurfaceTexture cameraSurface;
    private GLFilter cameraFilter;
    private GLFilter drawFilter;
    private GLFilter previewFilter;
    private GLFilter logoFilter;
    private GLFilter displayFilter;
    /**
     * Target of the camera pass when filtering is active; the filter bridge reads from it.
     */
    private int filterTexture;
    private int filterFramebuffer;
    /**
     * Final composited frame handed to the encoder each draw.
     */
    private int encodeTexture;
    private int encodeFramebuffer;
    /**
     * Stays -1 until onSurfaceCreated creates the external camera texture.
     */
    private int oesTexture;
    private int logoTexture;
    /**
     * Output of the plain camera pass or of the filter bridge; the screen pass always draws from
     * it.
     */
    private int mixTexture;
    private int overlayTexture;
    private SurfaceTexture encodeSurface;
    private int mixFramebuffer;
    /**
     * Refilled from the camera SurfaceTexture every frame, then cropped in place.
     */
    private final float[] transformMatrix = new float[16];
    private final float[] logoMatrix = new float[16];
    /**
     * setRotation multiplies onto it without resetting, so successive rotations add up.
     */
    private float[] rotationMatrix = new float[16];
    private float[] scaleMatrix = new float[16];
    private int overlayFramebuffer;
    private VideoEncoderThread recorder;
    private CameraPreviewView listener;
    private boolean hasLogo;
    private boolean recording;
    /**
     * Starts at -1. onDrawFrame throws for any value outside 0 to 2, so onSurfaceCreated must set
     * it first.
     */
    private int recordStatus;
    private boolean surfaceChanged;
    private boolean previewSizeChanged;
    private boolean stopRequested;
    private boolean filterDirty = true;
    private float filterStrength;
    private String filterName;
    private String secondaryFilterName;
    private int rotation;
    private int bitRate;
    private int beautyLevel = 0;
    private int filterStep = 0;
    private int filterCount = 0;
    private int filterIndex = 0;
    private boolean useFilterOutput;
    private int pendingWidth = 0;
    private int pendingHeight = 0;
    private boolean mirrored;
    /**
     * Monitor for the handshake between release and awaitRelease.
     */
    private Object lock = new Object();
    private GLFilterBridge filterBridge = null;
    private boolean debugFlag = false;
    private String overlayText = "";
    @SuppressWarnings("unused")
    private boolean releaseRequested = false;
    private boolean needsRelease = false;
    private boolean snapshotPending = false;
    private boolean encoderAvailable = false;
    private boolean encoderReady = false;
    /**
     * Reset to 1 on surface creation or change; applied only when mirrored and above 1.
     */
    private float zoom = 1.0F;
    /**
     * Last GLFilter draw result. Any nonzero value halts drawing in onDrawFrame until
     * onSurfaceCreated resets it.
     */
    private int drawResult = 0;

    /**
     * EncoderUtils.isBlacklistedDevice is consulted only in mirrored mode. Otherwise
     * encoderAvailable stays false and restartEncoder does nothing.
     */
    public CameraRenderer(CameraPreviewView listener, String outputDir, VideoEncoderThread recorder, boolean mirrored) {
        this.outputDir = outputDir;
        this.listener = listener;
        this.recorder = recorder;
        this.outputFile = null;
        this.secondaryStream = null;
        this.outputStream = null;
        this.hasLogo = false;
        this.stopRequested = false;
        this.useFilterOutput = false;
        this.oesTexture = -1;
        // Defaults are 480x480 video, 1,000,000 bit/s and the normal filter at full strength.
        this.recordingFlagsInit();
        this.mirrored = mirrored;
        if (mirrored) {
            this.encoderAvailable = EncoderUtils.isBlacklistedDevice();
        }

    }

    private void recordingFlagsInit() {
        this.recording = false;
        this.previewSizeChanged = false;
        this.previewWidth = -1;
        this.previewHeight = -1;

        this.recordStatus = -1;
        this.surfaceChanged = false;
        this.viewWidth = 480;
        this.viewHeight = 480;
        this.bitRate = 1000000;
        this.filterName = FilterEffects.getEffectName(FilterType.FILTER_NORMAL);
        this.filterStrength = 1.0F;
        Matrix.setIdentityM(this.rotationMatrix, 0);
    }

    /**
     * Offscreen textures are sized in onSurfaceCreated, so this must come before it. A later call
     * changes the encoder and draw sizes but not the texture sizes.
     */
    public final void setVideoSize(int vWidth, int vHeight) {
        this.viewWidth = vWidth;
        this.viewHeight = vHeight;
    }

    public final void disableLogo() {
        this.hasLogo = false;
    }

    /**
     * Runs GL deletions, so it needs this renderer's context current on the calling thread.
     * Resetting the preview size to -1 makes onDrawFrame skip drawing until setCameraPreviewSize
     * is called again.
     */
    public final void release() {
        synchronized (lock) {
            // The logo texture is loaded only when hasLogo is set, so it is deleted only then.
            if (this.hasLogo) {
                GlUtil.deleteTexture(this.logoTexture);
            }

            if (this.previewFilter != null) {
                this.previewFilter.release(true);
                this.previewFilter = null;
            }

            GlUtil.deleteTexture(this.filterTexture);
            GlUtil.deleteFrameBuffer(this.filterFramebuffer);
            if (this.logoFilter != null) {
                this.logoFilter.release(true);
                this.logoFilter = null;
            }

            GlUtil.deleteTexture(this.overlayTexture);
            GlUtil.deleteFrameBuffer(this.overlayFramebuffer);
            GlUtil.deleteTexture(this.encodeTexture);
            GlUtil.deleteFrameBuffer(this.encodeFramebuffer);
            if (this.encodeSurface != null) {
                this.encodeSurface.release();
                this.encodeSurface = null;
            }

            if (this.drawFilter != null) {
                this.drawFilter.release(true);
                this.drawFilter = null;
            }

            if (this.displayFilter != null) {
                this.displayFilter.release(true);
                this.displayFilter = null;
            }

            GlUtil.deleteTexture(this.mixTexture);
            GlUtil.deleteFrameBuffer(this.mixFramebuffer);
            GlUtil.deleteTexture(this.oesTexture);
            if (this.cameraSurface != null) {
                this.cameraSurface.release();
                this.cameraSurface = null;
            }

            if (this.cameraFilter != null) {
                this.cameraFilter.release(false);
                this.cameraFilter = null;
            }

            this.previewHeight = -1;
            this.previewWidth = -1;
            // Dropping the bridge makes the next filtered frame build a new one for the current
            // size.
            if (this.filterBridge != null) {
                this.filterBridge.release();
                this.filterBridge = null;
            }

            if (this.needsRelease) {
                this.needsRelease = false;
            }

            // Wakes one thread blocked in awaitRelease.
            this.lock.notify();
        }
    }

    /**
     * Waits at most one second for release. A notify sent before the wait begins is not
     * remembered, so in that case it returns after the full second.
     */
    public final void awaitRelease() {
        synchronized (this.lock) {
            try {
                this.lock.wait(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Ends drawing: once set, onDrawFrame only latches camera frames until the surface is created
     * again, as on a resume.
     */
    public final void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Acts only on a change. Turning recording off stops the encoder and sets status 0; turning it
     * on just sets the flag, and the next frame starts an encoder.
     */
    public final void setRecording(boolean recording) {
        if (this.recording != recording) {
            this.recording = recording;
            if (!this.recording) {
                this.recorder.stopEncoding();
                recordStatus = 0;
            }

        }
    }

    public final void setFilter(FilterType type) {
        this.filterName = FilterEffects.getEffectName(type);
    }

    /**
     * Clearing outputFile makes onDrawFrame pick the stream form of EncodeConfig.
     */
    public final void setOutputStream(FileOutputStream outputStream) {
        this.outputFile = null;
        this.outputStream = outputStream;
        this.secondaryStream = null;
    }

    /**
     * A positive size also enables drawing. The changed flag makes the next frame push the size to
     * the camera program.
     */
    public final void setCameraPreviewSize(int width, int height) {
        this.previewWidth = width;
        this.previewHeight = height;
        this.previewSizeChanged = true;
    }

    public final void setRotation(int rot) {
        this.rotation = rot;
        // 以矩阵中心为轴心旋转
        Matrix.translateM(this.rotationMatrix, 0, 0.5F, 0.5F, 0.0F);
        // Rotates by rot degrees about z, so two calls with 90 leave a net 180.
        Matrix.rotateM(this.rotationMatrix, 0, rot, 0.0F, 0.0F, 1.0F);
        Matrix.translateM(this.rotationMatrix, 0, -0.5F, -0.5F, 0.0F);
    }

    public final void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public final void disableFilterOutput() {
        this.useFilterOutput = false;
    }

    public final void setBeautyLevel(int level) {
        // Clamps to 0..100, so 150 becomes 100 and -5 becomes 0.
        this.beautyLevel = Math.min(100, Math.max(0, level));
        this.filterDirty = true;
        this.filterStep = 0;
        this.filterCount = 0;
        this.filterIndex = 0;
    }

    public final void requestRelease() {
        synchronized (this) {
            this.releaseRequested = true;
        }
    }

    /**
     * The GL_RENDERER string is discarded. After restartEncoder, the ready flag forces
     * recording on and is consumed. Status keeps the 0 left by setRecording(false), so the next
     * frame starts a new encoder. Otherwise a running encoder gets status 2, meaning it needs this
     * new context.
     */
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glGetString(GL10.GL_RENDERER);
        FilterEffects.touch();
        if (this.mirrored && isEncoderReady()) {
            this.recording = true;
            this.setEncoderReady(false);
        } else {
            this.recording = this.recorder.isRunning();
            if (this.recording) {
                recordStatus = 2;
            } else {
                recordStatus = 0;
            }
        }

        // Every offscreen texture below is sized viewWidth by viewHeight as they stand now.
        this.previewFilter = new GLFilter(new TextureProgram(ProgramType.TEXTURE_2D_FILT));
        this.filterTexture = GlUtil.createEmptyTexture2D(this.viewWidth, this.viewHeight);
        this.filterFramebuffer = GlUtil.createFrameBuffer(this.filterTexture);
        this.logoFilter = new GLFilter(new TextureProgram(ProgramType.TEXTURE_2D_OVERLAY));
        this.overlayTexture = GlUtil.createEmptyTexture2D(this.viewWidth, this.viewHeight);
        this.overlayFramebuffer = GlUtil.createFrameBuffer(this.overlayTexture);
        this.encodeTexture = GlUtil.createEmptyTexture2D(this.viewWidth, this.viewHeight);
        this.encodeFramebuffer = GlUtil.createFrameBuffer(this.encodeTexture);
        // Wraps the encode texture so the recorder gets a SurfaceTexture along with the camera
        // timestamp.
        this.encodeSurface = new SurfaceTexture(this.encodeTexture);
        this.drawFilter = new GLFilter(new TextureProgram(ProgramType.TEXTURE_2D));
        this.displayFilter = new GLFilter(new TextureProgram(ProgramType.TEXTURE_2D));
        this.mixTexture = GlUtil.createEmptyTexture2D(this.viewWidth, this.viewHeight);
        this.mixFramebuffer = GlUtil.createFrameBuffer(this.mixTexture);
        this.cameraFilter = new GLFilter(new TextureProgram(ProgramType.TEXTURE_EXT));
        this.oesTexture = cameraFilter.createTextureObject();
        if (this.hasLogo) {
            this.logoTexture = GlUtil.loadTexture2D(this.outputDir + "/logo1.png");
        }

        // The camera SurfaceTexture sits on the OES texture and goes to the listener, which feeds
        // camera frames into it.
        this.cameraSurface = new SurfaceTexture(this.oesTexture);
        this.listener.onGLSurfaceCreated(this.cameraSurface);
        // Clears the zoom, the error result and the stop flag so drawing resumes in the new
        // context.
        this.zoom = 1.0F;
        this.drawResult = 0;
        this.stopRequested = false;
    }

    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        // Makes the next drawn frame recompute the screen margins for the new size.
        this.surfaceChanged = true;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.zoom = 1.0F;
    }

    public final void onDrawFrame(GL10 gl) {
        String overlayText = this.overlayText;
        // Called even when drawing is halted, so camera buffers are still consumed and the
        // timestamp stays current.
        this.cameraSurface.updateTexImage();
        long timestamp = this.cameraSurface.getTimestamp();
        if (!this.stopRequested && this.drawResult == 0) {
            if (this.recording) {
                switch (this.recordStatus) {
                case 0:
                    if (this.outputFile != null) {
                        // The GL thread's current EGL context is passed so the encoder can share
                        // this context's textures.
                        this.recorder.startEncoding(new EncodeConfig(this.outputFile, this.viewWidth, this.viewHeight, this.bitRate, EglObject.eglGetCurrentContext()));
                    } else {
                        this.recorder.startEncoding(new EncodeConfig(this.outputStream, this.secondaryStream, this.viewWidth, this.viewHeight, this.bitRate, EglObject.eglGetCurrentContext()));
                    }

                    this.recordStatus = 1;
                    break;
                case 1:
                    break;
                case 2:
                    this.recorder.updateSharedContext(EglObject.eglGetCurrentContext());
                    this.recordStatus = 1;
                    break;
                default:
                    // For example, -1 when onSurfaceCreated has not yet run.
                    throw new RuntimeException("unknown status " + this.recordStatus);
                }
            } else {
                switch (this.recordStatus) {
                case 0:
                case 1:
                case 2:
                    break;
                default:
                    throw new RuntimeException("unknown status " + this.recordStatus);
                }
            }

            // Nothing is drawn until a preview size is known.
            if (this.previewWidth > 0 && this.previewHeight > 0) {
                if (this.previewSizeChanged) {
                    this.cameraFilter.getProgram().setTexSize(this.previewWidth, this.previewHeight);
                    this.previewSizeChanged = false;
                }

                if (this.surfaceChanged) {
                    // Mirrored mode uses the negative margins of updateCropMargin; otherwise
                    // updateDisplayMargin's positive margins apply.
                    if (this.mirrored) {
                        this.updateCropMargin();
                    } else {
                        this.updateDisplayMargin();
                    }

                    this.surfaceChanged = false;
                }

                this.cameraSurface.getTransformMatrix(this.transformMatrix);
                float[] matrix = this.transformMatrix;
                // Example: a 1280x720 preview (1.778) into a 480x480 video (1.0) takes the else
                // branch and scales texture x by 0.5625 about the center. A 720x1280 preview
                // (0.5625) scales y by 0.5625 instead.
                float previewAspect = (float) this.previewWidth / (float) this.previewHeight;
                float viewAspect = (float) this.viewWidth / (float) this.viewHeight;
                // crop the camera image to the video aspect ratio
                if (previewAspect != viewAspect) {
                    if (previewAspect < viewAspect) {
                        Matrix.translateM(matrix, 0, 0.0F, 0.5F, 0.0F);
                        Matrix.scaleM(matrix, 0, 1.0F, previewAspect / viewAspect, 1.0F);
                        Matrix.translateM(matrix, 0, 0.0F, -0.5F, 0.0F);
                    } else {
                        Matrix.translateM(matrix, 0, 0.5F, 0.0F, 0.0F);
                        Matrix.scaleM(matrix, 0, viewAspect / previewAspect, 1.0F, 1.0F);
                        Matrix.translateM(matrix, 0, -0.5F, 0.0F, 0.0F);
                    }
                }

                int sourceTexture;
                // With no filter, full strength and zero beauty, the camera is drawn straight into
                // the mix framebuffer and the bridge is skipped.
                if (this.filterStrength == 1.0F && this.filterName.equals(FilterEffects.getEffectName(FilterType.FILTER_NORMAL)) && this.beautyLevel == 0) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.mixFramebuffer);
                    if (this.isZoomed()) {
                        Matrix.setIdentityM(this.scaleMatrix, 0);
                        // For example, zoom 2 scales x and y by 2 before the camera draw.
                        Matrix.scaleM(this.scaleMatrix, 0, this.zoom, this.zoom, 1.0F);
                        this.drawResult = this.cameraFilter.drawScaledFrame(this.scaleMatrix, this.oesTexture, this.transformMatrix, this.viewWidth, this.viewHeight);
                    } else {
                        this.drawResult = this.cameraFilter.drawFrame(this.oesTexture, this.transformMatrix, this.viewWidth, this.viewHeight);
                    }

                    sourceTexture = this.mixTexture;
                } else {
                    // Filtered path: the camera goes into filterTexture, which the bridge was
                    // given as input, and the bridge renders into the mix framebuffer.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.filterFramebuffer);
                    if (this.isZoomed()) {
                        Matrix.setIdentityM(this.scaleMatrix, 0);
                        Matrix.scaleM(this.scaleMatrix, 0, this.zoom, this.zoom, 1.0F);
                        this.drawResult = this.cameraFilter.drawScaledFrame(this.scaleMatrix, this.oesTexture, this.transformMatrix, this.viewWidth, this.viewHeight);
                    } else {
                        this.drawResult = this.cameraFilter.drawFrame(this.oesTexture, this.transformMatrix, this.viewWidth, this.viewHeight);
                    }

                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.mixFramebuffer);
                    if (this.filterBridge == null) {
                        int bridgeMode = 0;
                        if (this.mirrored) {
                            bridgeMode = 1;
                        }

                        // Built once with the current view size and filter texture; mode 1 when
                        // mirrored, else 0.
                        this.filterBridge = new GLFilterBridge(this.viewWidth, this.viewHeight, this.filterTexture, bridgeMode);
                    }

                    if (this.mirrored) {
                        int level = 0;
                        int step = 0;
                        // Beauty applies only while filterDirty is set; the step is 60% of the
                        // level, truncated, so 50 gives 30. Otherwise both are 0.
                        if (this.filterDirty) {
                            level = this.beautyLevel;
                            step = (int) (this.beautyLevel * 0.6);
                        }

                        this.filterBridge.setStrength(step);
                        this.filterBridge.resetContrastLevel();
                        this.filterBridge.resetSlimmingLevel();
                        this.filterBridge.resetSlimmingDirection();
                        this.filterBridge.render(this.filterName, "", 1.0F, this.mixFramebuffer, level, overlayText);
                    }
                    else {
                        // Strength 0 renders the secondary filter alone at 1.0, and strength 1
                        // renders the primary alone with an empty second name. Anything between
                        // blends the primary with the secondary at that strength; for example, 0.4
                        // calls render(filterName, secondaryFilterName, 0.4, …).
                        this.filterBridge.render(this.filterStrength == 0.0F ? this.secondaryFilterName : this.filterName, this.filterStrength != 0.0F && this.filterStrength != 1.0F ? this.secondaryFilterName : "", this.filterStrength == 0.0F ? 1.0F : this.filterStrength, this.mixFramebuffer, this.beautyLevel, overlayText);
                    }

                    // Picks the pre-bridge camera image instead of the bridge output for encoding.
                    if (this.useFilterOutput) {
                        sourceTexture = this.filterTexture;
                    } else {
                        sourceTexture = this.mixTexture;
                    }
                }

                if (this.hasLogo) {
                    // Logo path: copy the source into the overlay texture, then draw the overlay
                    // and the logo into the encode framebuffer.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.overlayFramebuffer);
                    this.drawResult = this.drawFilter.drawFrame(sourceTexture, GlUtil.identityMatrix, this.viewWidth, this.viewHeight);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.encodeFramebuffer);
                    Matrix.setIdentityM(this.logoMatrix, 0);
                    // Translating, rotating 180 degrees about x and translating back mirrors the
                    // logo vertically about y = 0.5.
                    Matrix.translateM(this.logoMatrix, 0, 0.0F, 0.5F, 0.0F);
                    Matrix.rotateM(this.logoMatrix, 0, 180.0F, 1.0F, 0.0F, 0.0F);
                    Matrix.translateM(this.logoMatrix, 0, 0.0F, -0.5F, 0.0F);
                    if (!this.hasLogo) {
                        Matrix.translateM(this.logoMatrix, 0, 0.0F, -1.0F, 0.0F);
                    }

                    this.drawResult = this.logoFilter.drawOverlay(this.overlayTexture, this.logoTexture, GlUtil.identityMatrix, this.logoMatrix, this.viewWidth, this.viewHeight);
                } else {
                    // Without a logo, the source is copied straight into the encode framebuffer.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.encodeFramebuffer);
                    this.drawResult = this.drawFilter.drawFrame(sourceTexture, GlUtil.identityMatrix, this.viewWidth, this.viewHeight);
                }

                // Blocks until all GL work is done, so the encoder in its shared context and the
                // pixel read below see a finished frame.
                GLES20.glFinish();
                // Must run while the encode framebuffer is still bound, since it reads the bound
                // framebuffer.
                this.captureBitmap(this.viewWidth, this.viewHeight);
                this.recorder.onFrameNotify(this.encodeTexture);
                this.recorder.onFrameAvailable(this.encodeSurface, timestamp);
                // Binding 0 targets the screen, which shows the mix texture at the surface size
                // with the margins set above.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                this.drawResult = this.displayFilter.drawFrame(this.mixTexture, GlUtil.identityMatrix, this.surfaceWidth, this.surfaceHeight);
                GlUtil.checkGlError("draw finished");
                if (this.drawResult != 0) {
                    // A nonzero result is reported, and the gate at the top of onDrawFrame then
                    // stops later frames.
                    this.listener.onRecordingState(this.drawResult);
                }

            }
        }
    }

    /**
     * Reads the bound framebuffer as RGBA bytes. It needs
     * width*height*4 bytes, e.g. 921,600 bytes for 480x480. The pending flag clears after one
     * bitmap.
     */
    private void captureBitmap(int width, int height) {
        // With the flag unset, it returns without reading pixels.
        if (this.snapshotPending) {
            ByteBuffer dst = ByteBuffer.allocateDirect(width * height << 2);
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, dst);
            dst.rewind();
            int[] pixels = new int[width * height];
            int x = 0;

            int y;
            // flip rows vertically and convert RGBA to ARGB
            for (y = 0; y < height; ++y) {
                for (int col = 0; col < width; ++col) {
                    // GL rows run bottom-up, so output row y reads source row height-1-y. For
                    // example, with height 480, row 0 reads row 479. The offset is (row*width +
                    // col)*4.
                    x = (height - 1 - y) * width << 2;
                    x += col << 2;
                    byte r = dst.get(x);
                    byte g = dst.get(x + 1);
                    byte b = dst.get(x + 2);
                    byte a1 = dst.get(x + 3);
                    // Repacks RGBA bytes into one ARGB int, masking each byte to 0..255 to undo
                    // sign extension.
                    pixels[y * width + col] = ((a1 & 255) << 24) +
                                            ((r & 255) << 16) +
                                            ((g & 255) << 8) +
                                            ((b & 255) << 0);
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            this.listener.handleBitmap(bitmap);
            this.snapshotPending = false;
        }
    }

    /**
     * Zoom takes effect only in mirrored mode.
     */
    private boolean isZoomed() {
        return this.mirrored && this.zoom > 1.0F;
    }


    public final void restartEncoder() {
        // Acts only when the encoder is running and the constructor enabled restarts. It stops
        // recording, leaving status 0, and sets the flag that onSurfaceCreated consumes.
        if (this.recorder.isRunning() && this.encoderAvailable) {
            this.setEncoderReady(true);
            this.setRecording(false);
        }
    }

    /**
     * Synchronized so a write on one thread is visible to the GL thread that reads it in
     * onSurfaceCreated.
     */
    private synchronized void setEncoderReady(boolean ready) {
        this.encoderReady = ready;
    }

    private synchronized boolean isEncoderReady() {
        return this.encoderReady;
    }

    /**
     * Example: a 480x480 view (1.0) on a 1080x1920 surface (0.5625) takes the else branch: ratio
     * is 1.778, and the margin (1-0.5625)/2 = 0.21875 goes on the first two arguments. On a
     * 1920x1080 surface, the same 0.21875 goes on the last two.
     */
    private void updateDisplayMargin() {
        float viewAspect = (float) this.viewWidth / (float) this.viewHeight;
        float surfaceAspect = (float) this.surfaceWidth / (float) this.surfaceHeight;
        float ratio = viewAspect / surfaceAspect;
        if (viewAspect < surfaceAspect) {
            ratio = (1.0F - ratio) / 2.0F;
            this.displayFilter.setMargins(0.0F, 0.0F, ratio, ratio);
        } else {
            ratio = (1.0F - 1.0F / ratio) / 2.0F;
            this.displayFilter.setMargins(ratio, ratio, 0.0F, 0.0F);
        }

    }

    /**
     * Example: a 480x480 view (1.0) on a 1920x1080 surface (1.778) gives scale (1.778-1)*0.5 =
     * 0.389 as negative first-pair margins. On a 1080x1920 surface, the same 0.389 goes on the
     * last pair.
     */
    private void updateCropMargin() {
        float viewAspect = (float) this.viewWidth / (float) this.viewHeight;
        float surfaceAspect = (float) this.surfaceWidth / (float) this.surfaceHeight;
        float scale;
        if (viewAspect <= surfaceAspect) {
            scale = (surfaceAspect / viewAspect - 1.0F) * 0.5F;
            this.displayFilter.setMargins(-scale, -scale, 0.0F, 0.0F);
        } else {
            scale = (viewAspect / surfaceAspect - 1.0F) * 0.5F;
            this.displayFilter.setMargins(0.0F, 0.0F, -scale, -scale);
        }

    }
}
