/*
 * Drives one RTMP publish session. initPublisher builds the publisher and wires in
 * RtmpStateListener and StreamTimeListener. startPublishing starts the encoder on the camera and
 * preview and connects to streamUrl, and stopPublishing ends the session. The publishing,
 * firstPacketSent and stopPending flags are shared with RtmpStateListener, which moves the session
 * forward on publisher callbacks. A stop requested before the first packet is only recorded and is
 * carried out later by that listener.
 */
package com.letv.capture;

import android.content.Context;
import android.hardware.Camera;

import com.le.share.streaming.TimeSource;
import com.le.share.streaming.rtmp.RtmpListener;
import com.le.share.streaming.rtmp.RtmpPublisher;
import com.le.video.camcorder.CameraPreviewView;
import com.letv.recorder.bean.AudioParams;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.controller.RecorderContext;
import com.letv.recorder.util.LeLog;

import org.cocos2dx.lib.encoder.EglObject;

public final class LiveStreamer {
    private RecorderContext recorderContext = new RecorderContext();
    private AudioParams audioParams;
    private CameraParams cameraParams;
    private String streamUrl = "";
    public CameraPreviewView videoSource;
    RtmpPublisher publisher;
    /**
     * Shared with RtmpStateListener, which clears it when the connection fails or closes.
     */
    public boolean publishing;
    /**
     * Set by RtmpStateListener once the first packet is reported sent; stopPublishing calls
     * stopStreaming directly only when it is true.
     */
    boolean firstPacketSent = false;
    /**
     * Records a stop that arrived before the first packet; RtmpStateListener and startPublishing
     * check and clear it under the instance lock.
     */
    boolean stopPending = false;
    PublishListener publishListener = new DefaultPublishListener(this);
    private RtmpListener rtmpListener = new RtmpStateListener(this);
    private TimeSource timeSource = new StreamTimeListener(this);

    static {
        System.loadLibrary("filter");
        System.loadLibrary("rtmp");
        EglObject.eglUtilInit();
    }

    public void setStreamUrl(String url) {
        this.streamUrl = url;
    }

    public void setPublishListener(PublishListener listener) {
        this.publishListener = listener;
    }

    public void setCameraParams(CameraParams cameraParams) {
        this.cameraParams = cameraParams;
    }

    public CameraParams getCameraParams() {
        return cameraParams;
    }

    public void setAudioParams(AudioParams audioParams) {
        this.audioParams = audioParams;
    }

    public AudioParams getAudioParams() {
        return audioParams;
    }

    /**
     * Needs setAudioParams and initPublisher first. The gain is stored in audioParams and read
     * back from there for the publisher.
     */
    public void setVolumeGain(float volumeGain) {
        this.audioParams.setVolumeGain(volumeGain);
        LeLog.d("音量调节为:" + volumeGain);
        this.publisher.setGain(this.audioParams.getVolumeGain());
    }

    /**
     * Must run before startPublishing, which uses the publisher created here.
     */
    public void initPublisher() {
        LeLog.d("初始化RTMPPublisher");
        this.publisher = new RtmpPublisher();
        this.publisher.setListener(rtmpListener);
        this.publisher.setSink(timeSource);
        this.publisher.setDelayThreshold();
    }

    /**
     * Once data is flowing, streaming stops at once. While the session is still connecting, the
     * stop is left to RtmpStateListener through stopPending. Either way, publishing ends false.
     */
    public synchronized void stopPublishing() {
        if (firstPacketSent && publishing) {
            LeLog.d("停止发送数据");
            publisher.stopStreaming();
            publishing = false;
        } else if (publishing) {
            stopPending = true;
        }
        publishing = false;
    }

    public static void reset() {
    }

    public int startPublishing(Context context, Camera camera, CameraPreviewView previewView) {
        synchronized (this) {
            // A stop from the previous session is still pending. Clearing it and returning skips
            // this start, so the next call goes ahead.
            if (stopPending) {
                LeLog.w("上次推流还没有停止");
                stopPending = false;
                return 0;
            }
        }
        stopPending = false;
        this.videoSource = previewView;
        // Needs audio and camera params set. The connect result arrives through
        // RtmpStateListener.onConnected, and 0 is returned on every path.
        LeLog.d("配置推流参数,是否开启音量调节:" + this.audioParams.isEnableVolumeGain());
        RtmpPublisher.setSizePrefixedAudio(this.audioParams.isEnableVolumeGain());
        publisher.startEncoder(context, camera, previewView, cameraParams.getVideoBitrate());
        publishing = true;
        LeLog.d("开始连接RTMP——Connect");
        publisher.connect(streamUrl);
        return 0;
    }

    public boolean isPublishing() {
        return publishing;
    }

    public RecorderContext getRecorderContext() {
        return recorderContext;
    }
}
