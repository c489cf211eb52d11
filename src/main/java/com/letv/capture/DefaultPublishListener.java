/*
 * Keeps the streamer it was made for, though onPublish only logs the code and message and drops
 * the extra arguments.
 */
package com.letv.capture;

import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.util.LeLog;

/**
 * Listener of a LiveStreamer until the app sets its own: events are only logged.
 */
final class DefaultPublishListener implements PublishListener {
    final LiveStreamer streamer;

    DefaultPublishListener(LiveStreamer liveStreamer) {
        this.streamer = liveStreamer;
    }

    @Override
    public void onPublish(int code, String msg, Object... extra) {
        LeLog.d("推流状态:" + code + "," + msg);
    }
}
