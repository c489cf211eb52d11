/*
 * Turns publisher callbacks into session state changes and PublishListener codes. A successful
 * connect starts streaming, a first-packet success sets firstPacketSent, and failures or
 * congestion stop streaming or disconnect. stopPending is checked under the streamer's lock, so a
 * stop that arrived during connect or before the first packet is carried out at that point.
 * Reported codes are 100 for connect failure, 101 for connected, 102 for failures, 104 for first
 * packet, 107 and 108 for drops, and 110 for closed.
 */
package com.letv.capture;

import com.le.share.streaming.rtmp.RtmpListener;
import com.letv.recorder.util.LeLog;

final class RtmpStateListener implements RtmpListener {
    final LiveStreamer streamer;

    RtmpStateListener(LiveStreamer liveStreamer) {
        this.streamer = liveStreamer;
    }

    @Override
    public void onConnected(boolean success) {
        if (success) {
            // A stop that came while connecting is carried out here by disconnecting instead of
            // streaming.
            synchronized (streamer) {
                // stopPending 表示已经收到停止发送数据指令
                if (streamer.stopPending) {
                    streamer.stopPending = false;
                    streamer.publisher.disconnect();
                    return;
                }
            }
            LeLog.d("RTMP链接成功,开始推送数据");
            try {
                // Reports 101 before streaming starts. If either call throws, the connection is
                // dropped and 102 is reported.
                streamer.publishListener.onPublish(101, "RMTP链接建立成功");
                // 开始发送数据
                streamer.publisher.startStreaming();
            } catch (Exception e) {
                streamer.publisher.disconnect();
                e.printStackTrace();
                streamer.publishListener.onPublish(102, "推流失败。底层异常", e);
                LeLog.e("推送数据失败", e);
            }
            return;
        } else {
            // A failed connect ends the session and cancels any pending stop before 100 is
            // reported.
            synchronized (streamer) {
                streamer.stopPending = false;
                streamer.publishing = false;
            }
            streamer.publishListener.onPublish(100, "RMTP链接建立失败");
            LeLog.w("RTMP链接失败,请重新链接");
        }
    }

    @Override
    public void onClosed() {
        LeLog.d("断开RTMP连接");
        synchronized (streamer) {
            streamer.stopPending = false;
        }
        streamer.publishing = false;
        streamer.publishListener.onPublish(110, "推流停止");
    }

    @Override
    public void onStreamingStarted(boolean success) {
        if (!success) {
            // The first send failed: a pending stop is cleared, 102 is reported, firstPacketSent
            // is cleared and the connection is dropped.
            synchronized (streamer) {
                streamer.stopPending = false;
            }
            LeLog.w("数据发送失败,断开RTMP连接");
            streamer.publishListener.onPublish(102, "数据发送失败");
            streamer.firstPacketSent = false;
            streamer.publisher.disconnect();
        } else {
            synchronized (streamer) {
                // stopPending 表示已经收到停止发送数据指令,此时停止发送数据
                if (streamer.stopPending) {
                    streamer.publisher.stopStreaming();
                    streamer.stopPending = false;
                    return;
                }
                streamer.firstPacketSent = true;
            }
            LeLog.d("第一针数据发送成功");
            streamer.publishListener.onPublish(104, "第一针数据发送成功");
        }
    }

    @Override
    public void onDisconnected() {
        LeLog.d("成功停止发送数据。等待断开连接");
        // Clearing firstPacketSent makes a later stopPublishing treat the session as not yet
        // sending.
        streamer.firstPacketSent = false;
        streamer.publisher.disconnect();
    }

    @Override
    public void onCongested() {
        // If data has already flowed, the stream is stopped; otherwise the connection is dropped.
        // Both cases report 102 with error value 100.
        if (streamer.firstPacketSent) {
            LeLog.w("推流出错:停止发送数据。错误码:100");
            streamer.publisher.stopStreaming();
        } else {
            LeLog.w("推流出错:断开连接。错误码:100");
            streamer.publisher.disconnect();
        }
        streamer.publishListener.onPublish(102, "推流失败,自动停止推流。错误码:100", 100);
    }

    @Override
    public void onVideoStats(int droppedFrames, long droppedBytes, long maxDropTime) {
        // Video and audio drop figures are passed on as codes 107 and 108 without changing session
        // state.
        LeLog.w("视频出现丢帧现象,请检查网络,丢帧数:" + droppedFrames + ",丢帧字节:" + droppedBytes + ",丢帧时间:" + maxDropTime);
        streamer.publishListener.onPublish(107, "视频出现丢帧现象", droppedFrames, droppedBytes, maxDropTime);
    }

    @Override
    public void onAudioStats(int droppedFrames, long droppedBytes, long maxDropTime) {
        LeLog.w("音频出现丢帧现象,请检查网络,丢帧数:" + droppedFrames + ",丢帧字节:" + droppedBytes + ",丢帧时间:" + maxDropTime);
        streamer.publishListener.onPublish(108, "音频出现丢帧现象", droppedFrames, droppedBytes, maxDropTime);
    }
}
