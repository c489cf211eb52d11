/*
 * A video frame for a send queue, carrying a key-frame flag. The copy trims data to exactly size
 * bytes.
 */
package com.le.share.streaming.rtmp;

import java.util.Arrays;

final class VideoPacket extends Packet {
	boolean keyFrame;

	/**
	 * Keeps a copy of the data, because VideoReader reuses its buffer for the next NAL unit.
	 */
	VideoPacket(byte[] data, int size, boolean keyFrame, int timestamp) {
		super(Arrays.copyOf(data, size), size, timestamp);
		this.keyFrame = keyFrame;
	}
}
