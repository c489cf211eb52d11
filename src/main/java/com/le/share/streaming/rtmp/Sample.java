/*
 * Both fields are package-private and set by the constructor without any checks.
 */
package com.le.share.streaming.rtmp;

/**
 * One entry of a BitrateCalculator window: a size and the time it was sent at.
 */
final class Sample {
	int size;
	long time;

	Sample(int size, long time) {
		this.size = size;
		this.time = time;
	}
}
