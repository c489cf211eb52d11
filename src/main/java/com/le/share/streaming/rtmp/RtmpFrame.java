/*
 * The fields are set once by the constructor; size is a long so that large byte totals fit.
 */
package com.le.share.streaming.rtmp;

/**
 * Statistics of a purged queue, handed from the publisher to its handler.
 */
final class RtmpFrame {
	int frames;
	long size;
	int delay;

	RtmpFrame(int frames, long size, int delay) {
		this.frames = frames;
		this.size = size;
		this.delay = delay;
	}
}
