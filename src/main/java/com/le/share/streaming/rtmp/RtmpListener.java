package com.le.share.streaming.rtmp;

/**
 * Very simple callback interface to report interesting events from the RTMP protocol
 */
public interface RtmpListener {

    public void onClosed();
    public void onDisconnected();
    public void onConnected(boolean success);
    public void onStreamingStarted(boolean success);
    /**
     * queuedFrames and queuedSize describe the queue when it was purged; delay is in milliseconds.
     */
    public void onVideoStats(int queuedFrames, long queuedSize, long delay);
    public void onAudioStats(int queuedFrames, long queuedSize, long delay);
    public void onCongested();
}
