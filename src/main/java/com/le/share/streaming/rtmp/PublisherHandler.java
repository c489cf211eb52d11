/*
 * Handles the publisher's control messages on the given Looper's thread, so connect, close, start,
 * stop and stats notifications run one at a time in arrival order. Each case calls RtmpPublisher's
 * static helpers, moves publisher.status between closed, connected and streaming, then reports the
 * outcome to publisher.listener when one is set. Starting needs the connected status and a
 * streamer and schedules a Timer running StatsTimerTask; stopping cancels it.
 */
package com.le.share.streaming.rtmp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.le.state.ReferenceHolder;

import java.util.Timer;

public final class PublisherHandler extends Handler {
	RtmpPublisher publisher;

	public PublisherHandler(RtmpPublisher publisher, Looper looper) {
		super(looper);
		this.publisher = publisher;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
		case RtmpPublisher.RTMP_MSG_CONNECT: {
			boolean ret = true;
			String url = (String) msg.obj;
			// rtmpconnect returning 0 means success; any other value leaves the status closed and
			// reports onConnected(false).
			if (0 == RtmpPublisher.rtmpconnect(url)) {
				RtmpPublisher.updateStatus(publisher, RtmpStatus.RTMP_STATUS_CONNECTED);
			} else {
				RtmpPublisher.updateStatus(publisher, RtmpStatus.RTMP_STATUS_CLOSED);
				// The sources that startEncoder started are not needed any more.
				if (publisher.streamer != null) {
					publisher.streamer.stop();
				}
				ret = false;
			}

			if (this.publisher.listener != null) {
				this.publisher.listener.onConnected(ret);
			}
			break;
		}
		case RtmpPublisher.RTMP_MSG_DISCONNECT: {
			RtmpPublisher.rtmpclose();
			// Also reached without streaming (a stop while connecting), so the sources stop here.
			if (publisher.streamer != null) {
				publisher.streamer.stop();
			}
			RtmpPublisher.updateStatus(publisher, RtmpStatus.RTMP_STATUS_CLOSED);

			if (this.publisher.listener != null) {
				this.publisher.listener.onClosed();
			}
			break;
		}
		case RtmpPublisher.RTMP_MSG_START: {
			boolean ret = handleStartStreaming();
			if (this.publisher.listener != null) {
				this.publisher.listener.onStreamingStarted(ret);
			}
			break;
		}
		case RtmpPublisher.RTMP_MSG_STOP: {
			// Only a streaming publisher is stopped; in any other status this case just reports
			// onDisconnected.
			if (publisher.status == RtmpStatus.RTMP_STATUS_STREAMING) {
				publisher.streamer.stop();
				RtmpPublisher.updateStatus(publisher, RtmpStatus.RTMP_STATUS_CONNECTED);
				if (publisher.timer != null) {
					publisher.timer.cancel();
					publisher.timer = null;
				}
			}

			if (this.publisher.listener != null) {
				this.publisher.listener.onDisconnected();
			}
			
			break;
		}
		case RtmpPublisher.RTMP_MSG_NOTIFY: {
			RtmpPublisher.notifyVideoStats(publisher, (RtmpFrame) msg.obj);
			break;
		}
		case RtmpPublisher.MSG_UPDATE_STATS: {
			RtmpPublisher.notifyAudioStats(publisher, (RtmpFrame) msg.obj);
			break;
		}
		default: {}
		}
	}

	/**
	 * Returns false without changing status when not connected, when no streamer is set, or when a
	 * reset is pending, and the pending reset is cleared in that last case.
	 */
	private boolean handleStartStreaming() {
		if (publisher.status != RtmpStatus.RTMP_STATUS_CONNECTED) {
			return false;
		}
		// warned is cleared before the streamer check, so even a start that fails here rearms the
		// congestion warning.
		synchronized (publisher.lock) {
			publisher.warned = false;
		}
		if (publisher.streamer == null) {
			return false;
		}
		if (publisher.pendingReset) {
			RtmpPublisher.clearPendingReset(publisher);
			return false;
		}
		try {
			publisher.streamer.start();
			RtmpPublisher.updateStatus(publisher, RtmpStatus.RTMP_STATUS_STREAMING);
			publisher.sessionClock.reset();
			ReferenceHolder.poll();
			ReferenceHolder.poll();
			// A reset that became pending during start undoes it: the streamer stops and the
			// status goes back to connected.
			if (publisher.pendingReset) {
				publisher.streamer.stop();
				RtmpPublisher.updateStatus(publisher, RtmpStatus.RTMP_STATUS_CONNECTED);
				RtmpPublisher.clearPendingReset(publisher);
				return false;
			}
			publisher.timer = new Timer();
			// The stats task first runs after one period and repeats every statsInterval ms on the
			// Timer thread.
			publisher.timer.scheduleAtFixedRate(new StatsTimerTask(this), RtmpPublisher.statsInterval, RtmpPublisher.statsInterval);
			// Byte counters are zeroed once the session is running, so both send threads count
			// from here.
			publisher.counters.reset();
			return true;
		} catch (Exception e) {
			// Any exception from start or scheduling goes through stopStreaming and reports false.
			publisher.stopStreaming();
			return false;
		}
	}
}
