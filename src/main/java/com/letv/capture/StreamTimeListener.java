/*
 * Timestamp source set as the publisher's sink. Each request returns
 * CameraPreviewView.getNextPts(), so stream timing comes from the preview view.
 */
package com.letv.capture;

import com.le.share.streaming.TimeSource;
import com.le.video.camcorder.CameraPreviewView;

final class StreamTimeListener implements TimeSource {
    final LiveStreamer streamer;

    StreamTimeListener(LiveStreamer liveStreamer) {
        this.streamer = liveStreamer;
    }

    @Override
    public long getTimestamp() {
        return CameraPreviewView.getNextPts();
    }
}
