/*
 * Drives a live stream through a process-wide instance that owns a LiveStreamer for capture and
 * pushing, plus the VideoRecordDevice that holds the camera. Callers set a listener and call
 * initPublisher to build the params and the device. They then bind the device to a
 * CameraSurfaceView and call publish; release tears everything down and drops the instance. Camera
 * params, audio params, URL, recording state and RecorderContext live in the LiveStreamer and are
 * only passed through here.
 */
package com.letv.recorder.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import com.letv.capture.LiveStreamer;
import com.letv.recorder.request.RecorderRequest;
import com.letv.recorder.bean.AudioParams;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.SystemTimerManager;

public class Publisher{

    protected static volatile Publisher instance;
    private String url = "";
    private VideoRecordDevice videoRecordDevice;
    protected Context context;
    private LiveStreamer mediaPublisher;//采集以及推流接口
    PublishListener publishListener;
    protected RecorderRequest recorderRequest;

    /**
     * Lazily creates a LetvPublisher. After release clears instance, the next call builds a new
     * one with a new LiveStreamer.
     */
    public static synchronized Publisher getInstance() {
        if (instance == null) {
            synchronized (Publisher.class) {
                if (instance == null) instance = new LetvPublisher();
            }
        }
        return instance;
    }

    public interface RecorderDeviceListener {

        void onCreateFinished();

        void onCreateFailed(Message msg);

        void onCameraResolutionChanged(CameraParams cameraParams);

        void onCameraFlashChanged(boolean isOpen);

    }

    /**
     * Device callbacks that do nothing; each device built in initPublisher is handed this object.
     */
    Publisher.RecorderDeviceListener listener = new Publisher.RecorderDeviceListener() {
        @Override
        public void onCreateFinished() {

        }

        @Override
        public void onCreateFailed(Message msg) {

        }

        @Override
        public void onCameraResolutionChanged(CameraParams cameraParams) {

        }

        @Override
        public void onCameraFlashChanged(boolean isOpen) {

        }
    };

    protected Publisher() {
        mediaPublisher = new LiveStreamer();
    }

    /**
     * 停止直播
     */
    public void stopPublish() {
        mediaPublisher.stopPublishing();
        if (recorderRequest != null) {
            recorderRequest.stop();
        }
    }

    /**
     * 销毁所有资源
     */
    public void release() {

        // Unregisters the message dispatcher from the timer and clears it, so the next getInstance
        // builds a fresh dispatcher that has no listener until setPublishListener runs again.
        RecorderMessageDispose.getInstance().destroy();
        SystemTimerManager.getInstance().stop();
        // 销毁资源或者功能
        if (recorderRequest != null) {
            recorderRequest.stop();
        }
        // A live stream is stopped too, so its connection and encoder end.
        mediaPublisher.stopPublishing();

        LiveStreamer.reset();

        //释放摄像头和麦克风
        if (getVideoRecordDevice() != null) {
            getVideoRecordDevice().release();
        }

        LeLog.d( "销毁摄像头和麦克风");
        // The device is released but this object's fields stay set; only the static reference is
        // dropped, so later work should go through a new getInstance call.
        instance = null;

    }

    public int publish() {

        // Requires initPublisher to have created the device and bindingGLView to have set its
        // preview view; context comes from setContext. The result is always 0.
        mediaPublisher.startPublishing(context, getVideoRecordDevice().getCamera(), getVideoRecordDevice().getGlView());
        return 0;
    }

    public void setPublishListener(PublishListener publishListener) {
        this.publishListener = publishListener;
        // The same listener goes to the streamer and the message dispatcher, so status codes from
        // both reach one place.
        mediaPublisher.setPublishListener(publishListener);
        RecorderMessageDispose.getInstance().initPublishListener(publishListener);
    }

    /**
     * The RTMP publisher is replaced only when not publishing, camera params and the device only
     * when no device is recording. Audio params are reset on every call.
     */
    public void initPublisher(Activity activity) {
        if (!isRecording()) {
            mediaPublisher.initPublisher();
        }

        // 初始化摄像头
        if (getVideoRecordDevice() != null && getVideoRecordDevice().isRecording()) {
            LeLog.w( "initPublisher方法被调用了两次。不能重复创建视频");
        } else {
            // The new params go to the streamer first, so the device below is built from whatever
            // getCameraParams now returns, together with the streamer's RecorderContext.
            setCameraParams(new CameraParams());
            // 创建采集器组件
            setVideoRecordDevice(new VideoRecordDevice(activity, getCameraParams(), getRecorderContext()));
            getVideoRecordDevice().setPublishListener(listener);
        }
        setAudioParams(new AudioParams());

        // Applied after the device exists, on the params object the streamer now holds.
        getCameraParams().setFocusOnTouch(true);
        //开启计时
        SystemTimerManager.getInstance().start();
    }

    void setVideoRecordDevice(VideoRecordDevice videoRecordDevice) {
        this.videoRecordDevice = videoRecordDevice;
    }

    public final VideoRecordDevice getVideoRecordDevice() {
        return videoRecordDevice;
    }

  //================================================================传递摄像头数据给推流接口

    public CameraParams getCameraParams() {
        return mediaPublisher.getCameraParams();
    }


    public void setCameraParams(CameraParams cameraParams) {
        mediaPublisher.setCameraParams(cameraParams);
    }

    public AudioParams getAudioParams() {
        return mediaPublisher.getAudioParams();
    }

    public void setAudioParams(AudioParams audioParams) {
        mediaPublisher.setAudioParams(audioParams);
    }

    /**
     * 设置麦克风增益
     */
    public void setVolumeGain(float volume) {
        mediaPublisher.setVolumeGain(volume);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isRecording() {
        // Reports the streamer's publishing state, not the camera device's capture state;
        // initPublisher checks each of the two separately.
        return mediaPublisher.isPublishing();
    }

    public RecorderContext getRecorderContext() {
        return mediaPublisher.getRecorderContext();
    }

    public void setUrl(String url) {
        mediaPublisher.setStreamUrl(url);
    }
}
