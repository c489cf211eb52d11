/*
 * An audio frame for a send queue; it adds nothing to Packet.
 */
package com.le.share.streaming.rtmp;

final class AudioPacket extends Packet {
	AudioPacket(byte[] data, int size, int timestamp) {
		super(data, size, timestamp);
	}
}
